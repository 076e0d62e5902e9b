/*
 * Classification pipeline contract whose results carry a label and no probabilities.
 */
package com.daltetra.scoring.pipelines;

public interface NonProbabilisticClassificationPipeline extends ClassificationPipeline<NonProbabilisticClassificationResult> {
}
