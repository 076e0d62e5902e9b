/*
 * Checks override rules read from roverrides.json. A rule's conditions are joined with && or ||,
 * and they test the prediction, input columns or class probabilities. The outcome caps a
 * regression into an interval, declines it, or forces a class. Each result carries overrideInfo,
 * which records whether a rule matched, which one applied and whether the prediction changed.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.ModelFolder;
import com.daltetra.scoring.builders.Build;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Optional;

import static com.daltetra.scoring.ModelFolder.row;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OverridesTest {
	@TempDir
	Path dir;

	/**
	 * Builds one rule as single-quoted JSON. The conditions argument is a raw, comma-separated
	 * list of condition objects.
	 */
	static String override(String name, String mode, String conditions, String outcome) {
		return "{'name':'" + name + "','filter':{'uiData':{'mode':'" + mode + "','conditions':[" + conditions + "]}},'outcome':" + outcome + "}";
	}

	@Test
	void regressionIntervalDeclinedAndNoMatch() throws Exception {
		// An identity model, so the prediction equals x.
		ModelFolder folder = ModelFolder.of(dir, "{'type':'REGRESSION','algorithm_name':'LINEAR','columns':['x']}", "{'intercept':0,'coefficients':[1]}")
				.json("roverrides.json", "{'overrides':["
						+ override("cap", "&&", "{'input':'prediction','operator':'>  [number]','num':10},{'input':'color','operator':'== [string]','string':'red'}",
								"{'type':'INTERVAL','minValue':0,'maxValue':10}") + ","
						+ override("decline", "||", "{'input':'x','operator':'<  [number]','num':0},{'input':'color','operator':'is empty'}",
								"{'type':'DECLINED'}") + "]}");
		RegressionPipeline pipe = Build.regressionPipeline(folder.url());

		// Prediction 12 exceeds 10 and the color is red, so both && conditions of cap hold and the
		// result is clamped to maxValue 10.
		RegressionResult capped = pipe.getPredictionResults(row("x", 12.0, "color", "red")).get();
		assertEquals(10.0, capped.getPrediction());
		assertEquals("cap", capped.overrideInfo.appliedRule);
		assertTrue(capped.overrideInfo.predictionChanged);

		// Blue fails cap's color test and x = 5 fails its prediction test. Neither row meets
		// decline, because x is not negative and the color is set.
		for (RegressionResult kept : new RegressionResult[] {pipe.getPredictionResults(row("x", 12.0, "color", "blue")).get(),
				pipe.getPredictionResults(row("x", 5.0, "color", "red")).get()}) {
			assertFalse(kept.overrideInfo.ruleMatched);
			assertFalse(kept.isDeclined());
		}
		assertEquals(12.0, pipe.getPredictionResults(row("x", 12.0, "color", "blue")).get().getPrediction());

		// x = -1 meets the x < 0 condition, and a null color meets "is empty". Under || either
		// condition alone declines the row.
		for (RegressionResult declined : new RegressionResult[] {pipe.getPredictionResults(row("x", -1.0, "color", "red")).get(),
				pipe.getPredictionResults(row("x", 3.0, "color", null)).get()}) {
			assertTrue(declined.isDeclined());
			assertNull(declined.getPrediction());
			assertEquals("decline", declined.overrideInfo.appliedRule);
			// The first computed column, the prediction, is empty for a declined row.
			assertEquals(Optional.empty(), pipe.getComputedColumnsValues(row(), declined, null).get(0).getValue());
		}
	}

	@Test
	void classificationCategoryForcesAClass() throws Exception {
		// Uses logits x, 0 and -x for a, b and c.
		ModelFolder folder = ClassificationPipelinesTest.multiclass(dir, "MULTICLASS_PROBABILISTIC", "['a','b','c']")
				.json("roverrides.json", "{'overrides':["
						+ override("force", "&&", "{'input':'proba_a','operator':'>= [number]','num':0.5}", "{'type':'CATEGORY','category':'b'}") + "]}");
		MulticlassProbabilisticPipeline pipe = Build.multiclassProbabilisticPipeline(folder.url());
		// At x = 3, proba_a is e^3 / (e^3 + 1 + e^-3), about 0.95, which is at least 0.5, so the
		// rule forces b and the probabilities become one-hot.
		ClassificationResult forced = pipe.getPredictionResults(row("x", 3.0)).get();
		assertEquals("b", forced.getPrediction());
		assertArrayEquals(new double[] {0, 1, 0}, forced.getProbabilities());
		assertTrue(forced.overrideInfo.predictionChanged);
		// At x = -3, proba_a is about 0.0024, so no rule matches and c, the class with the largest
		// logit, stays.
		ClassificationResult kept = pipe.getPredictionResults(row("x", -3.0)).get();
		assertEquals("c", kept.getPrediction());
		assertFalse(kept.overrideInfo.ruleMatched);
	}
}
