/*
 * Turns a point prediction into a symmetric interval, using a regressor that predicts a residual
 * scale and a multiplier q, both loaded from a resources location. Loading reads the params JSON
 * first, because its algorithm name picks the builder that imports the regressor; an IOException
 * on either read yields null instead of a model. At scoring time the regressor's output for the
 * same features is scaled by q and spread evenly on both sides of the caller's prediction.
 */
package com.daltetra.scoring.pipelines.uncertainty;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.builders.AlgorithmBuilding;
import com.daltetra.scoring.builders.BuildUtils;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.models.Regressor;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.logging.Logger;

public class PredictionIntervalModel implements Serializable {
    public static final String PREDICTION_INTERVAL_MODEL_FILE = "dss_prediction_intervals_model.gz";
    private static final String PREDICTION_INTERVAL_PARAMS_FILE = "prediction_intervals_params.json";

    Regressor regressor;
    Params params;

    public PredictionIntervalModel(Regressor regressor, Params predictionIntervalParams) {
        this.regressor = regressor;
        this.params = predictionIntervalParams;
    }

    public static class Params implements Serializable {
        public Double q;
        public AlgorithmBuilding algorithm_name;
    }

    /**
     * Example: prediction 10, residual 2 and q 1.5 give [7, 13]; a residual of -2 gives the same
     * interval because the absolute value is taken. A regressor failure is passed on with its
     * message.
     */
    public Try<Interval> computeInterval(Vector features, Double prediction) {
        Try<Double> residuals = regressor.predict(features);

        if (residuals.isError()) {
            return Try.failure(residuals.getMessage());
        }

        double lower = prediction - Math.abs(residuals.get() * params.q);
        double upper = prediction + Math.abs(residuals.get() * params.q);

        return Try.success(new Interval(lower, upper));
    }

    /**
     * Callers must check for null, since unreadable files are logged and reported that way rather
     * than thrown.
     */
    public static PredictionIntervalModel importFromResourcesOrNull(URL resources) {
        try {
            PredictionIntervalModel.Params predictionIntervalParams =
                    BuildUtils.parseURL(new URL(resources, PREDICTION_INTERVAL_PARAMS_FILE), PredictionIntervalModel.Params.class);
            // The parsed params must come first, since algorithm_name selects which builder
            // imports the regressor file.
            Regressor regressor = (Regressor) predictionIntervalParams.algorithm_name.builder
                    .importFrom(resources, AlgorithmBuilding.AlgorithmType.REGRESSION, PREDICTION_INTERVAL_MODEL_FILE);
            return new PredictionIntervalModel(regressor, predictionIntervalParams);
        } catch (IOException e) {
            logger.info("Could not load prediction intervals, assuming they are not available. Cause: "
                    + e.getMessage());
            return null;
        }
    }

    private static final Logger logger = Logger.getLogger("dku.scoring.pipelines.uncertainty");

}
