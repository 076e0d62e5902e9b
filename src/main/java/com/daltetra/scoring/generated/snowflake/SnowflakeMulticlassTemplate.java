package com.daltetra.scoring.generated.snowflake;

import com.daltetra.scoring.generated.MPClassificationTemplate;

/**
 * The handler class a Java UDF names: it scores each row with the model of MPClassificationTemplate.
 */
public class SnowflakeMulticlassTemplate extends SnowflakeMulticlassBaseModel {
    static {
        // Runs once at class load; every instance shares this static model.
        model = new MPClassificationTemplate();
    }
}
