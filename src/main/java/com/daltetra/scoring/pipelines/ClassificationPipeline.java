/*
 * Pipeline that predicts a string class label from a classifier with known class labels.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.models.Classifier;

public interface ClassificationPipeline<Y extends Result<String>> extends Pipeline<String, Y> {

    public Classifier getModel();

    public String[] getClasses();

}
