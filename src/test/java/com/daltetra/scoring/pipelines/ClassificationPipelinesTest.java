/*
 * Exercises the classification pipelines built from model folders written into a temporary
 * directory: binary models with a threshold, percentiles and calibrators, multiclass probabilistic
 * and non-probabilistic models, and partitioned models. The helpers build logistic models on one
 * input x, so every expected probability is a sigmoid or softmax of x that can be computed by
 * hand. Build reads each folder through its URL. A partitioned root keeps one sub-folder per
 * partition under parts/.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.ModelFolder;
import com.daltetra.scoring.builders.AlgorithmBuilding;
import com.daltetra.scoring.builders.Build;
import com.daltetra.scoring.util.RawObservation;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URL;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import static com.daltetra.scoring.ModelFolder.row;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ClassificationPipelinesTest {
	@TempDir
	Path dir;

	/**
	 * Reference logistic function used to derive the expected probabilities.
	 */
	static double sigmoid(double x) {
		return 1 / (1 + Math.exp(-x));
	}

	/** Logits 0 and slope * x, so that the probability of pos is sigmoid(slope * x); threshold 0.6. */
	static ModelFolder binary(Path dir, String slope, String percentiles, String calibrator) {
		// JSON is written with single quotes. The calibrator fragment is spliced in raw after the
		// coefficients, so it must be empty or begin with a comma.
		return ModelFolder.of(dir, "{'type':'BINARY_PROBABILISTIC','algorithm_name':'LOGISTIC','columns':['x'],'classes':['neg','pos']}",
						"{'policy':'MULTINOMIAL','intercept':[0,0],'coefficients':[[0],[" + slope + "]]" + calibrator + "}")
				.json("user_meta.json", "{'activeClassifierThreshold':0.6}")
				.json("perf.json", "{'probaPercentiles':" + percentiles + "}");
	}

	/** Logits x, 0 and -x for the classes a, b and c. */
	static ModelFolder multiclass(Path dir, String type, String classes) {
		// Coefficients 1, 0 and -1 bind to the classes in the order given, so reversing the class
		// list changes which class a positive x favours.
		return ModelFolder.of(dir, "{'type':'" + type + "','algorithm_name':'LOGISTIC','columns':['x'],'classes':" + classes + "}",
				"{'policy':'MULTINOMIAL','intercept':[0,0,0],'coefficients':[[1],[0],[-1]]}");
	}

	/**
	 * Keeps only the column names, in order, and drops their values.
	 */
	static List<String> names(List<Pair<String, Optional<Object>>> columns) {
		return columns.stream().map(Pair::getKey).collect(Collectors.toList());
	}

	@Test
	void binaryThresholdPercentileAndColumns() throws Exception {
		URL url = binary(dir, "1", "[0.25,0.5,0.75]", "").url();
		BinaryProbabilisticPipeline pipe = Build.binaryProbabilisticPipeline(url, (Double) null);
		// A null threshold falls back to activeClassifierThreshold from user_meta.json.
		assertEquals(0.6, pipe.getThreshold());
		// At x = 0 both logits are 0, so pos gets 0.5. That is below 0.6, giving neg, but above
		// the explicit threshold 0.4 on the next line, giving pos.
		assertEquals("neg", pipe.getPredictionResults(row("x", 0.0)).get().getPrediction());
		assertEquals("pos", Build.binaryProbabilisticPipeline(url, 0.4).getPredictionResults(row("x", 0.0)).get().getPrediction());

		RawObservation r = row("x", 1.0);
		// The copy is scored, and the original row is what later goes to getComputedColumnsValues.
		ClassificationResult res = pipe.getPredictionResults(r.copy()).get();
		assertEquals("pos", res.getPrediction());
		// sigmoid(1) = 0.73 is above two of the three cut-offs
		assertEquals(Short.valueOf((short) 3), pipe.getProbaPercentile(res).get());
		List<Pair<String, Optional<Object>>> columns = pipe.getComputedColumnsValues(r, res, null);
		// Columns come as the prediction, then one probability per class in class order, then the
		// percentile.
		assertEquals(List.of("prediction", "proba_neg", "proba_pos", "proba_percentile"), names(columns));
		assertEquals(List.of("pos", 1 - sigmoid(1), sigmoid(1), (short) 3), columns.stream().map(c -> c.getValue().get()).collect(Collectors.toList()));
	}

	@Test
	void binaryCalibrators() throws Exception {
		// SIGMOID on the decision function x: sigmoid(-(-1 * x - 1)), so x = 0 gives sigmoid(1) > 0.6
		ClassificationResult sig = Build.binaryProbabilisticPipeline(binary(dir.resolve("sigmoid"), "1", "[]",
				",'calibrator':{'method':'SIGMOID','from_proba':false,'a_array':[-1],'b_array':[-1]}").url(), (Double) null)
				.getPredictionResults(row("x", 0.0)).get();
		assertEquals("pos", sig.getPrediction());
		// Probabilities are [1 - p, p] with p = sigmoid(1), about 0.731.
		assertArrayEquals(new double[] {1 - sigmoid(1), sigmoid(1)}, sig.getProbabilities(), 1e-12);

		// ISOTONIC on the probability sigmoid(1), interpolated between (0, 0) and (1, 0.5)
		ClassificationResult iso = Build.binaryProbabilisticPipeline(binary(dir.resolve("isotonic"), "1", "[]",
				",'calibrator':{'method':'ISOTONIC','from_proba':true,'x_array':[[0,1]],'y_array':[[0,0.5]]}").url(), (Double) null)
				.getPredictionResults(row("x", 1.0)).get();
		// Interpolation maps 0.731 to about 0.366, which is below the 0.6 threshold, so the
		// prediction is neg.
		assertEquals("neg", iso.getPrediction());
		assertEquals(sigmoid(1) / 2, iso.getProbabilities()[1], 1e-12);
	}

	@Test
	void multiclassNonProbabilisticAndRefusedAlgorithm() throws Exception {
		URL url = multiclass(dir, "MULTICLASS_PROBABILISTIC", "['a','b','c']").url();
		MulticlassProbabilisticPipeline pipe = Build.multiclassProbabilisticPipeline(url);
		ClassificationResult res = pipe.getPredictionResults(row("x", -1.0)).get();
		// logits -1, 0, 1
		double norm = Math.exp(-1) + 1 + Math.exp(1);
		// c has the largest logit, 1.
		assertEquals("c", res.getPrediction());
		Map<String, Double> probas = pipe.remapProbabilities(res);
		assertEquals(Math.exp(-1) / norm, probas.get("a"), 1e-12);
		assertEquals(1 / norm, probas.get("b"), 1e-12);
		assertEquals(Math.exp(1) / norm, probas.get("c"), 1e-12);

		// The same folder scored without probabilities takes the largest logit: at x = 2 the
		// logits are 2, 0 and -2, so the result is a.
		assertEquals("a", Build.nonProbabilisticClassificationPipeline(url).getPredictionResults(row("x", 2.0)).get().getPrediction());

		Build.DssPipelineMeta linear = Build.pipelineMeta(url);
		// Only algorithm_name changes on metadata read from the same folder, so the refusal
		// depends on the algorithm alone.
		linear.algorithm_name = AlgorithmBuilding.LINEAR;
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Build.nonProbabilisticClassificationPipeline(url, linear));
		assertEquals("Trying to import a model trained with the LINEAR algorithm, which does not support classification.", e.getMessage());
	}

	@Test
	void partitionedClassificationFollowsTheResultsPartition() throws Exception {
		// The root holds only the partition metadata and an empty model. Each partition's model
		// lives in parts/<name>, which the helpers fill.
		ModelFolder binaryRoot = ModelFolder.of(dir.resolve("binary"), "{'type':'BINARY_PROBABILISTIC','algorithm_name':'LOGISTIC','classes':['neg','pos'],"
				+ "'partitions':['north','south'],'partitioning':['region'],'partitioningTypes':['DISCRETE']}", "{}");
		binary(binaryRoot.dir.resolve("parts/north"), "1", "[0.5]", "");
		// South's slope of -1 makes pos at x = 1 equal sigmoid(-1), about 0.269, which is below
		// 0.6, so south predicts neg.
		binary(binaryRoot.dir.resolve("parts/south"), "-1", "[0.1,0.2]", "");
		BinaryProbabilisticPipeline binaryPipe = Build.binaryProbabilisticPipeline(binaryRoot.url(), (Double) null);
		ClassificationResult north = binaryPipe.getPredictionResults(row("region", "north", "x", 1.0)).get();
		ClassificationResult south = binaryPipe.getPredictionResults(row("region", "south", "x", 1.0)).get();
		assertEquals(Arrays.asList("north", "pos"), Arrays.asList(north.getPartition(), north.getPrediction()));
		assertEquals(Arrays.asList("south", "neg"), Arrays.asList(south.getPartition(), south.getPrediction()));
		// North has one cut-off, 0.5, and sigmoid(1) = 0.731 lies above it.
		assertEquals(Short.valueOf((short) 2), binaryPipe.getProbaPercentile(north).get());
		// sigmoid(-1) = 0.27 is above both cut-offs of south
		assertEquals(Short.valueOf((short) 3), binaryPipe.getProbaPercentile(south).get());
		assertEquals(sigmoid(-1), binaryPipe.remapProbabilities(south).get("pos"), 1e-12);

		ModelFolder multiRoot = ModelFolder.of(dir.resolve("multi"), "{'type':'MULTICLASS_PROBABILISTIC','algorithm_name':'LOGISTIC',"
				+ "'partitions':['north','south'],'partitioning':['region']}", "{}");
		multiclass(multiRoot.dir.resolve("parts/north"), "MULTICLASS_PROBABILISTIC", "['a','b','c']");
		// South lists the classes in reverse, so the coefficient 1 goes to c. At x = 1, c takes
		// logit 1 and is predicted with probability e / norm.
		multiclass(multiRoot.dir.resolve("parts/south"), "MULTICLASS_PROBABILISTIC", "['c','b','a']");
		MulticlassProbabilisticPipeline multiPipe = Build.multiclassProbabilisticPipeline(multiRoot.url());
		ClassificationResult multiSouth = multiPipe.getPredictionResults(row("region", "south", "x", 1.0)).get();
		assertEquals(Arrays.asList("south", "c"), Arrays.asList(multiSouth.getPartition(), multiSouth.getPrediction()));
		double norm = Math.exp(-1) + 1 + Math.exp(1);
		assertEquals(Math.exp(1) / norm, multiPipe.remapProbabilities(multiSouth).get("c"), 1e-12);
		// The same input in north gives the logit 1 to a instead.
		assertEquals("a", multiPipe.getPredictionResults(row("region", "north", "x", 1.0)).get().getPrediction());
	}
}
