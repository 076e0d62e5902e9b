/*
 * Scores one JSON object with the shared static regression model. The inherited parser fills that
 * model's observation builder, the model predicts, and Gson serializes the returned Try into a
 * JSON string.
 */
package com.daltetra.scoring.generated.snowflake;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.daltetra.scoring.Observation;
import com.daltetra.scoring.RegressionResult;
import com.daltetra.scoring.Try;
import com.daltetra.scoring.generated.AbstractGeneratedModel;

public class SnowflakeRegressionBaseModel extends SnowflakeBaseModel {
    /**
     * Static, so every instance shares it; it must be assigned before snowflakePredictObject runs,
     * or observationBuilder() throws NullPointerException.
     */
    protected static AbstractGeneratedModel.Regression model;

    private static Gson gson = new GsonBuilder().create();

    public String snowflakePredictObject(String input) throws Exception {
        Observation.Builder obsBuilder = model.observationBuilder();
        Observation obs = observationFromInput(input, obsBuilder);

        Try<RegressionResult> result = model.predict(obs);

        return gson.toJson(result);
    }
}
