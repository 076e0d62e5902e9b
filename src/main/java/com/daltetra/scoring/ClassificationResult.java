package com.daltetra.scoring;

import com.daltetra.scoring.pipelines.OverrideInfo;

import java.util.Optional;

/**
 * Contains the prediction and the probabilities for each of the classes.
 */
public interface ClassificationResult {

    /**
     * The predicted class as a label string, not an index.
     */
    String getPrediction();
    double[] getProbabilities();
    Optional<OverrideInfo> getOverrideInfo();

}
