/*
 * Scores one observation for regression. Preprocessing makes a feature vector, the regressor
 * predicts a number, and an optional interval model adds lower and upper bounds. The inherited
 * postPredict then finishes the result, using a copy of the observation taken before
 * preprocessing. When an interval model is present, two extra computed columns expose those
 * bounds. Any failing step ends scoring with that step's message.
 */
package com.daltetra.scoring.pipelines;

import javax.annotation.Nullable;
import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.models.Regressor;
import com.daltetra.scoring.pipelines.overrides.OverridesLayerBase;
import com.daltetra.scoring.pipelines.uncertainty.Interval;
import com.daltetra.scoring.pipelines.uncertainty.PredictionIntervalModel;
import com.daltetra.scoring.util.RawObservation;

import java.util.Optional;

public class RegressionPipelineImpl extends AbstractPipeline<Regressor, Double, RegressionResult> implements RegressionPipeline
{
    private static final long serialVersionUID = 0L;

    /**
     * Null turns intervals off: no bounds are computed and no interval columns are registered.
     */
    @Nullable
    private final PredictionIntervalModel predictionIntervalModel;

    public RegressionPipelineImpl(
            PreprocessingPipeline preprocessing,
            Regressor model,
            OverridesLayerBase<RegressionResult> overridesLayer) {
        // Same as the full constructor, without an interval model.
        this(preprocessing, model, overridesLayer, null);
    }

    public RegressionPipelineImpl(
            PreprocessingPipeline preprocessing,
            Regressor model,
            OverridesLayerBase<RegressionResult> overridesLayer,
            @Nullable PredictionIntervalModel predictionIntervalModel) {
        super(preprocessing, model, overridesLayer, Double.class);
        this.predictionIntervalModel = predictionIntervalModel;
        // The column computers are added only here, so the output gains the two interval columns
        // exactly when bounds will be computed.
        if (predictionIntervalModel != null) {
            this.columnComputers.add(new PredictionIntervalLowerColumnComputer());
            this.columnComputers.add(new PredictionIntervalUpperColumnComputer());
        }
    }

    @Override
    public Try<RegressionResult> getPredictionResults(RawObservation r) {
        checkInitialized();

        // If overrides are defined, a copy of the raw observation has to be created and stored prior to
        // preprocessing.
        RawObservation originObservation = copyRawObservationForPostPredictIfNeededOrNull(r);

        Try<Vector> v = this.preprocessing.process(r);
        if (v.isError()) {
            return Try.failure(v.getMessage());
        }
        Try<Double> prediction = this.model.predict(v.get());
        if (prediction.isError()) {
            return Try.failure(prediction.getMessage());
        }

        RegressionResult result;
        if (predictionIntervalModel != null) {
            // The interval is derived from the same preprocessed vector and the point prediction.
            Try<Interval> predictionInterval = predictionIntervalModel.computeInterval(v.get(), prediction.get());
            if (predictionInterval.isError()) {
                return Try.failure(predictionInterval.getMessage());
            }

            result = new RegressionResult(prediction.get(), predictionInterval.get());
        } else {
            result = new RegressionResult(prediction.get());
        }

        // Reached only when every step succeeded; a failure above returns without calling
        // postPredict.
        return postPredict(originObservation, result);
    }

    /**
     * Reads the lower bound; a result without an interval gives an empty Optional rather than a
     * number.
     */
    public static class PredictionIntervalLowerColumnComputer extends AbstractColumnComputer<Double, Double, RegressionResult> {

        public static final String COLUMN_NAME = "prediction_interval_lower";

        public PredictionIntervalLowerColumnComputer() {
            super(COLUMN_NAME, Double.class);
        }

        @Override
        public Optional<Double> getOutputValue(RegressionResult result) {
            return result.getPredictionInterval().map(interval -> interval.lower);
        }
    }

    /**
     * Upper-bound counterpart of the lower computer, empty under the same condition.
     */
    public static class PredictionIntervalUpperColumnComputer extends AbstractColumnComputer<Double, Double, RegressionResult> {

        public static final String COLUMN_NAME = "prediction_interval_upper";

        public PredictionIntervalUpperColumnComputer() {
            super(COLUMN_NAME, Double.class);
        }

        @Override
        public Optional<Double> getOutputValue(RegressionResult result) {
            return result.getPredictionInterval().map(interval -> interval.upper);
        }
    }
}
