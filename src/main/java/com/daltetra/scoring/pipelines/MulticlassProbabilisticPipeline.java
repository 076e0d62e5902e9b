/*
 * A marker type that adds no members to the probabilistic classification contract.
 */
package com.daltetra.scoring.pipelines;

public interface MulticlassProbabilisticPipeline extends ProbabilisticClassificationPipeline {
}
