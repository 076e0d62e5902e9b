/*
 * Tests the generated model templates end to end: JSON lines go in through scoreJsonStream and
 * come out as JSON result lines. score checks that the final non-JSON line gives exactly one error
 * result. It returns the value objects of the other results, and each test compares them with
 * predictions worked from the template's bundled model. One test scores a template after a round
 * trip through Java serialization.
 */
package com.daltetra.scoring.generated;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Scores lines through each template with the model folder it ships with. */
class TemplatesTest {
	/** Each line is followed by a blank line, and a line that is not JSON ends the input. */
	static List<JsonObject> score(AbstractGeneratedModel<?> model, String... lines) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Blank lines separate the records, and the final not json line checks that a bad line is
		// reported as a result with isError set.
		String input = String.join("\n\n", lines) + "\nnot json\n";
		model.scoreJsonStream(new ByteArrayInputStream(input.getBytes(UTF_8)), new PrintStream(out, true, UTF_8), null);
		// Every output line must parse as a JSON object on its own.
		List<JsonObject> results = out.toString(UTF_8).lines().map(l -> JsonParser.parseString(l).getAsJsonObject()).collect(Collectors.toList());
		// There is one result per record plus one for the bad line, so the blank lines give none.
		assertEquals(lines.length + 1, results.size());
		// The error must be the last result; removing it leaves only the scored records.
		JsonObject last = results.remove(lines.length);
		assertTrue(last.get("isError").getAsBoolean());
		// Gson reports not json as a token that is not an object, so the message starts with
		// Expected BEGIN_OBJECT.
		assertTrue(last.get("message").getAsString().startsWith("Expected BEGIN_OBJECT"));
		return results.stream().map(r -> r.getAsJsonObject("value")).collect(Collectors.toList());
	}

	static double proba(JsonObject value, String label) {
		return value.getAsJsonObject("probabilities").get(label).getAsDouble();
	}

	@Test
	void regressionTemplate() {
		// The inputs mix forms: an integer x, a null x to be imputed, and a day given as a bare
		// date or as a full UTC timestamp.
		List<JsonObject> r = score(new RegressionTemplate(),
				"{'x': 14, 'color': 'red', 'day': '2020-01-11'}",
				"{'x': null, 'color': 'blue', 'day': '2020-01-01T00:00:00Z'}");
		// 100 + 2 * (14 - 10) * 0.5 + 5 + 0.5 * 10 days, with an interval of 2 * 1.5 on each side
		assertEquals(114.0, r.get(0).get("prediction").getAsDouble(), 1e-9);
		// The bounds are the prediction minus and plus 3: 114 - 3 and 114 + 3.
		assertEquals(111.0, r.get(0).get("predictionIntervalLower").getAsDouble(), 1e-9);
		assertEquals(117.0, r.get(0).get("predictionIntervalUpper").getAsDouble(), 1e-9);
		// x is imputed with 10, which rescales to 0
		assertEquals(95.0, r.get(1).get("prediction").getAsDouble(), 1e-9);
	}

	@Test
	void deserializedTemplateScoresAgain() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The template must be Serializable and must still score correctly after it is read back.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new RegressionTemplate());
		}
		Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		List<JsonObject> r = score((RegressionTemplate) read, "{'x': 14, 'color': 'red', 'day': '2020-01-11'}");
		assertEquals(114.0, r.get(0).get("prediction").getAsDouble(), 1e-9);
	}

	@Test
	void binaryClassificationTemplate() {
		String pro = "{'age': 20, 'plan': 'pro'}";
		// pro has logit 1, so yes gets about 0.73. basic has logit -2 + 0.1 * 10 = -1, so yes gets
		// about 0.27 and no is predicted.
		List<JsonObject> r = score(new BPClassificationTemplate(), pro, "{'age': 10, 'plan': 'basic'}");
		// yes has the logit -2 + 0.1 * 20 + 1 = 1
		assertEquals("yes", r.get(0).get("prediction").getAsString());
		assertEquals(1 / (1 + Math.exp(-1)), proba(r.get(0), "yes"), 1e-12);
		assertEquals("no", r.get(1).get("prediction").getAsString());
		assertEquals(1 / (1 + Math.exp(1)), proba(r.get(1), "yes"), 1e-12);

		// With threshold 0.8, pro's 0.73 for yes falls below it, so the prediction becomes no.
		assertEquals("no", score(new BPClassificationTemplate(0.8), pro).get(0).get("prediction").getAsString());
		// A threshold above 1 is rejected when the template is constructed.
		assertThrows(IllegalArgumentException.class, () -> new BPClassificationTemplate(1.5));
	}

	@Test
	void multiclassClassificationTemplate() {
		// The third length is the text '3', which must be coerced to a number before it is scored.
		List<JsonObject> r = score(new MPClassificationTemplate(), "{'length': 0}", "{'length': 1.5}", "{'length': '3'}");
		assertEquals("small", r.get(0).get("prediction").getAsString());
		// logits 0, 1, 0
		assertEquals("medium", r.get(1).get("prediction").getAsString());
		// Softmax of 0, 1 and 0 gives e / (2 + e) for medium and 1 / (2 + e) for large.
		assertEquals(Math.E / (2 + Math.E), proba(r.get(1), "medium"), 1e-12);
		assertEquals(1 / (2 + Math.E), proba(r.get(1), "large"), 1e-12);
		assertEquals("large", r.get(2).get("prediction").getAsString());
	}

	@Test
	void nonProbabilisticClassificationTemplate() {
		// Only a prediction is checked here; in these rows, go appears only for temp 25 with a
		// sunny outlook.
		List<JsonObject> r = score(new NPClassificationTemplate(),
				"{'temp': 25, 'outlook': 'sunny'}", "{'temp': 25, 'outlook': 'rainy'}", "{'temp': 15, 'outlook': 'sunny'}");
		assertEquals("go", r.get(0).get("prediction").getAsString());
		assertEquals("stay", r.get(1).get("prediction").getAsString());
		assertEquals("stay", r.get(2).get("prediction").getAsString());
	}
}
