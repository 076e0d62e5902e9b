package com.daltetra.scoring.generated.snowflake;

import com.daltetra.scoring.generated.BPClassificationTemplate;

/**
 * The handler class a Java UDF names: it scores each row with the model of BPClassificationTemplate.
 */
public class SnowflakeBinaryClassificationTemplate extends SnowflakeBinaryClassificationBaseModel {
    static {
        // Runs once at class load; the static model serves every instance.
        model = new BPClassificationTemplate();
    }
}
