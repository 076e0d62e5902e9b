/*
 * Holds a regression prediction with an optional prediction interval, building on the generic
 * prediction and override state of Result. A null interval means no interval was produced, and
 * hasPredictionIntervals and getPredictionInterval both read that one field. RawResult flattens
 * the interval into two nullable bounds alongside the prediction.
 */
package com.daltetra.scoring.pipelines;

import javax.annotation.Nullable;
import com.daltetra.scoring.pipelines.uncertainty.Interval;

import java.util.Optional;

public class RegressionResult extends Result<Double> {

    @Nullable
    public final Interval interval;

    public boolean hasPredictionIntervals() {
        return interval != null;
    }

    public static class RawResult extends Result.RawResult {
        @Nullable
        private final Double predictionIntervalLower;
        @Nullable
        private final Double predictionIntervalUpper;

        /**
         * Both bounds are null when the result has no interval; otherwise they come from the
         * interval's lower and upper fields.
         */
        public RawResult(RegressionResult result) {
            super(result);
            this.predictionIntervalLower = result.getPredictionInterval().map(i -> i.lower).orElse(null);
            this.predictionIntervalUpper = result.getPredictionInterval().map(i -> i.upper).orElse(null);
        }

    }

    public RegressionResult withNewPrediction(Double newPrediction) {
        return new RegressionResult(newPrediction, interval);
    }

    public Optional<Interval> getPredictionInterval() {
        return Optional.ofNullable(interval);
    }

    public static RegressionResult declined() {
        return new RegressionResult(null, null);
    }

    public RegressionResult(Double prediction) {
        this(prediction, null);
    }

    public RegressionResult(Double prediction, @Nullable Interval interval) {
        super(prediction);
        this.interval = interval;
    }
}
