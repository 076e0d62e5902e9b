/*
 * Narrows Model so that predictions return a Try wrapping a RegressionResult.
 */
package com.daltetra.scoring;

public interface RegressionModel extends Model<RegressionResult> {
    @Override
    Try<RegressionResult> predict(Observation observation);
}
