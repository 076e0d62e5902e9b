package com.daltetra.scoring.generated.snowflake;

import com.daltetra.scoring.generated.RegressionTemplate;

/**
 * The handler class a Java UDF names: it scores each row with the model of RegressionTemplate.
 */
public class SnowflakeRegressionTemplate extends SnowflakeRegressionBaseModel {
    static {
        // Runs once at class load; every instance shares this static model.
        model = new RegressionTemplate();
    }
}
