package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.models.Regressor;

/**
 * Pipeline without additional information but prediction
 *
 */
public interface RegressionPipeline extends Pipeline<Double, RegressionResult> {
    /**
     * Its model predicts a Double from the preprocessed vector.
     */
    Regressor getModel();
}
