/*
 * Binary probabilistic pipeline that also exposes its decision threshold and a probability
 * percentile.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;

public interface BinaryProbabilisticPipeline extends ProbabilisticClassificationPipeline {

    public double getThreshold();

    public Try<Short> getProbaPercentile(ClassificationResult resultWithProba);

}
