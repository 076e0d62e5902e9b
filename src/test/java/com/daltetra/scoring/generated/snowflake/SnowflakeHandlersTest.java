/*
 * Checks that the three generated Snowflake handlers score a JSON row with their template models
 * and wrap the result under a "value" key. The test writes a file into a temporary import
 * directory and sets com.snowflake.import_directory to that directory before any handler is
 * called. After the first call it expects com.snowflake.partner_attribution to hold the first line
 * of that file. Both properties are cleared after each test so they cannot leak into later tests.
 */
package com.daltetra.scoring.generated.snowflake;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SnowflakeHandlersTest {
	@TempDir
	Path imports;

	@AfterEach
	void clearProperties() {
		System.clearProperty("com.snowflake.import_directory");
		System.clearProperty("com.snowflake.partner_attribution");
	}

	/**
	 * Parses the handler's JSON reply and keeps only the object under "value", which holds the
	 * prediction and, for classifiers, the probabilities.
	 */
	static JsonObject value(String json) {
		return JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("value");
	}

	@Test
	void handlersScoreWithTheirTemplatesModels() throws Exception {
		// Only the first line should become the attribution, so the second line must not reach the
		// property.
		Files.writeString(imports.resolve("daltetra-app-str.txt"), "partner-app\nsecond line\n");
		System.setProperty("com.snowflake.import_directory", imports.toString());

		JsonObject regression = value(new SnowflakeRegressionTemplate().snowflakePredictObject("{\"x\": 14, \"color\": \"red\", \"day\": \"2020-01-11\"}"));
		assertEquals("partner-app", System.getProperty("com.snowflake.partner_attribution"));
		assertEquals(114.0, regression.get("prediction").getAsDouble(), 1e-9);

		JsonObject binary = value(new SnowflakeBinaryClassificationTemplate().snowflakePredictObject("{\"age\": 20, \"plan\": \"pro\"}"));
		assertEquals("yes", binary.get("prediction").getAsString());
		// The positive class sits at index 1 of probabilities, and 1 / (1 + e^-1) is sigmoid(1),
		// about 0.731.
		assertEquals(1 / (1 + Math.exp(-1)), binary.getAsJsonArray("probabilities").get(1).getAsDouble(), 1e-12);

		JsonObject multiclass = value(new SnowflakeMulticlassTemplate().snowflakePredictObject("{\"length\": 1.5}"));
		assertEquals("medium", multiclass.get("prediction").getAsString());
		// e / (2 + e), about 0.576, is a softmax in which the "medium" logit exceeds the other two
		// equal logits by exactly 1.
		assertEquals(Math.E / (2 + Math.E), multiclass.getAsJsonArray("probabilities").get(1).getAsDouble(), 1e-12);
	}
}
