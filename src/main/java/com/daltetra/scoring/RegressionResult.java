package com.daltetra.scoring;

import com.daltetra.scoring.pipelines.OverrideInfo;

import java.util.Optional;

/**
 * Contains the prediction of an observation as well as information to
 * build a prediction interval (if this information is available) around
 * this prediction.
 */
public interface RegressionResult {

    /**
     * Boxed Double, so unboxing into a primitive throws if an implementation returns null.
     */
    Double getPrediction();

    /**
     * Gets the lower bound of the prediction interval (PI), if this piece of information is available.
     * The level of the PI is not provided: it needs to be known to perform further computations on
     * the interval.
     * @return the lower bound of the prediction interval. This value is empty when unavailable.
     */
    Optional<Double> getPredictionIntervalLower();

    /**
     * Gets the upper bound of the prediction interval (PI), if this piece of information is available.
     * The level of the PI is not provided: it needs to be known to perform further computations on
     * the interval.
     * @return the upper bound of the prediction interval. This value is empty when unavailable.
     */
    Optional<Double> getPredictionIntervalUpper();
    /**
     * Same contract as in ClassificationResult: an empty Optional when no override information is
     * attached.
     */
    Optional<OverrideInfo> getOverrideInfo();

}
