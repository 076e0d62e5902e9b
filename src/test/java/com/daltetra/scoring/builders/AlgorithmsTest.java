package com.daltetra.scoring.builders;

import com.daltetra.scoring.ModelFolder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;

import static com.daltetra.scoring.ModelFolder.row;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Each algorithm imported from dss_pipeline_model.gz, over the feature x unless said otherwise. */
class AlgorithmsTest {
	@TempDir
	Path dir;
	/**
	 * Numbers the subfolders, so each folder within one test gets its own m0, m1, ... directory.
	 */
	int count;

	static double sigmoid(double x) {
		return 1 / (1 + Math.exp(-x));
	}

	ModelFolder folder(String algorithm, String columns, String classes, String model) {
		// An empty class list gives a REGRESSION meta; any other gives MULTICLASS_PROBABILISTIC,
		// even with two classes.
		return ModelFolder.of(dir.resolve("m" + count++), "{'type':'" + (classes.equals("[]") ? "REGRESSION" : "MULTICLASS_PROBABILISTIC") + "','algorithm_name':'" + algorithm + "','columns':" + columns + ",'classes':" + classes + "}", model);
	}

	ModelFolder folder(String algorithm, String classes, String model) {
		return folder(algorithm, "['x']", classes, model);
	}

	static double predict(ModelFolder folder, Object... row) throws IOException {
		// Rebuilds the pipeline on each call, so files added to the folder later take effect.
		return Build.regressionPipeline(folder.url()).getPredictionResults(row(row)).get().getPrediction();
	}

	static double[] probas(ModelFolder folder, Object... row) throws IOException {
		return Build.multiclassProbabilisticPipeline(folder.url()).getPredictionResults(row(row)).get().getProbabilities();
	}

	/** A split on x <= 1 (x < 1 for xgboost), or a single leaf when right is null. */
	static String tree(String left, String right, String extra) {
		// A leaf-only tree has no node_id; extra is appended verbatim, so it must start with a
		// comma.
		return right == null ? "{'node_id':[],'leaf_id':[0],'label':[" + left + "]" + extra + "}"
				: "{'node_id':[0],'feature':[0],'threshold':[1.0],'leaf_id':[1,2],'label':[" + left + "," + right + "]" + extra + "}";
	}

	@Test
	void logisticPolicies() throws Exception {
		String model = "'intercept':[0,0,0],'coefficients':[[1],[0],[-1]]}";
		// logits 1, 0 and -1; sigmoid(1) + sigmoid(-1) = 1, so the sigmoids sum to 1.5
		assertArrayEquals(new double[] {sigmoid(1) / 1.5, 0.5 / 1.5, sigmoid(-1) / 1.5},
				probas(folder("LOGISTIC", "['a','b','c']", "{'policy':'ONE_VERSUS_ALL'," + model), "x", 1.0), 1e-12);
		// The multinomial policy is the softmax of the same logits.
		double norm = Math.exp(1) + 1 + Math.exp(-1);
		assertArrayEquals(new double[] {Math.exp(1) / norm, 1 / norm, Math.exp(-1) / norm},
				probas(folder("LOGISTIC", "['a','b','c']", "{'policy':'MULTINOMIAL'," + model), "x", 1.0), 1e-12);
		// two classes: 0.5 * (1 + x) with x clipped to [-1, 1], and its complement
		ModelFolder huber = folder("LOGISTIC", "['a','b']", "{'policy':'MODIFIED_HUBER','intercept':[0,0],'coefficients':[[0],[1]]}");
		// Coefficient 1 on b: 0.5 * (1 + 0.5) = 0.75.
		assertArrayEquals(new double[] {0.25, 0.75}, probas(huber, "x", 0.5), 1e-12);
		// x = 3 clips to 1, so b gets all the probability.
		assertArrayEquals(new double[] {0, 1}, probas(huber, "x", 3.0), 1e-12);
	}

	@Test
	void forestsAverageTheirTrees() throws Exception {
		ModelFolder regressor = folder("FOREST_REGRESSOR", "[]", "{'trees':[" + tree("10", "20", "") + "," + tree("4", null, "") + "]}");
		// The trees average (10 + 4) / 2 at x = 0 and (20 + 4) / 2 at x = 2.
		assertEquals(7.0, predict(regressor, "x", 0.0));
		assertEquals(12.0, predict(regressor, "x", 2.0));
		ModelFolder classifier = folder("FOREST_CLASSIFIER", "['a','b']", "{'trees':[" + tree("[1,0]", "[0,1]", "") + "," + tree("[0.5,0.5]", null, "") + "]}");
		// The average of [1, 0] and [0.5, 0.5].
		assertArrayEquals(new double[] {0.75, 0.25}, probas(classifier, "x", 0.0));
		assertArrayEquals(new double[] {0.25, 0.75}, probas(classifier, "x", 2.0));
		// a calibrator fitted on decision scores, which a forest has none of
		ModelFolder calibrated = folder("FOREST_CLASSIFIER", "['a','b','c']", "{'trees':[" + tree("[1,0,0]", null, "")
				+ "],'calibrator':{'method':'SIGMOID','from_proba':false,'a_array':[-1,-1,-1],'b_array':[0,0,0]}}");
		// The failure comes back as the message of the Try, not as a thrown exception.
		assertEquals("No decision function in Random Forest Classifier",
				Build.multiclassProbabilisticPipeline(calibrated.url()).getPredictionResults(row("x", 0.0)).getMessage());
	}

	@Test
	void gradientBoostingWithSklearnTrees() throws Exception {
		// baseline 1 + shrinkage 0.5 * leaf
		ModelFolder regressor = folder("GRADIENT_BOOSTING_REGRESSOR", "[]", "{'baseline':1,'shrinkage':0.5,'trees':[" + tree("-2", "4", "") + "]}");
		// x = 1 still goes left, since the split is x <= 1: 1 + 0.5 * -2.
		assertEquals(0.0, predict(regressor, "x", 1.0));
		assertEquals(3.0, predict(regressor, "x", 2.0));
		assertBoostedClassifiers("", "", 1e-12);
	}

	/**
	 * One column of trees: a binary model whose logit is 0.5 + leaf; one tree per class: logits 1, 0 and -1 at
	 * x = 0, and the reverse when x goes right.
	 */
	void assertBoostedClassifiers(String extra, String leafExtra, double delta) throws IOException {
		// Logits 0.5 - 1.5 = -1 on the left and 0.5 + 0.5 = 1 on the right; b takes the sigmoid.
		ModelFolder binary = folder("GRADIENT_BOOSTING_CLASSIFIER", "['a','b']", "{'baseline':[0.5],'shrinkage':1,'trees':[[" + tree("-1.5", "0.5", extra) + "]]}");
		assertArrayEquals(new double[] {1 - sigmoid(-1), sigmoid(-1)}, probas(binary, "x", 0.0), delta);
		// With the xgboost extras, a null x goes right just as 2.0 does.
		assertArrayEquals(new double[] {1 - sigmoid(1), sigmoid(1)}, probas(binary, "x", extra.isEmpty() ? 2.0 : null), delta);
		// The middle tree is a single leaf, so it takes leafExtra, which has no missing list.
		ModelFolder multiclass = folder("GRADIENT_BOOSTING_CLASSIFIER", "['a','b','c']", "{'baseline':[0,0,0],'shrinkage':1,'trees':[["
				+ tree("1", "-1", extra) + "," + tree("0", null, leafExtra) + "," + tree("-1", "1", extra) + "]]}");
		double norm = Math.exp(1) + 1 + Math.exp(-1);
		assertArrayEquals(new double[] {Math.exp(1) / norm, 1 / norm, Math.exp(-1) / norm}, probas(multiclass, "x", 0.0), delta);
		assertArrayEquals(new double[] {Math.exp(-1) / norm, 1 / norm, Math.exp(1) / norm}, probas(multiclass, "x", extra.isEmpty() ? 2.0 : null), delta);
	}

	@Test
	void gradientBoostingWithXgboostTrees() throws Exception {
		// The missing list sends a missing value right, which is why null scores like 1.0.
		String xgboost = ",'missing':['r'],'xgboost':true";
		ModelFolder regressor = folder("GRADIENT_BOOSTING_REGRESSOR", "[]", "{'baseline':1,'shrinkage':0.5,'trees':[" + tree("-2", "4", xgboost) + "]}");
		assertEquals(0.0, predict(regressor, "x", 0.5));
		// xgboost compares strictly: 1 is not below the threshold
		assertEquals(3.0, predict(regressor, "x", 1.0));
		assertEquals(3.0, predict(regressor, "x", null));
		// without version_info.json an absent feature counts as 0
		assertEquals(0.0, predict(regressor));
		// predict rebuilds the pipeline, so this file applies to the next call: the absent x then
		// goes right as missing.
		regressor.json("version_info.json", "{'trainedWithDSSConfVersion':'13400'}");
		assertEquals(3.0, predict(regressor));

		// in float precision, and a missing x goes right
		assertBoostedClassifiers(xgboost, ",'xgboost':true", 1e-6);
	}

	@Test
	void decisionTreesWithCategorySets() throws Exception {
		// category_levels.json encodes red as 0, green as 1 and blue as 2
		String levels = "{'color':['red','green','blue']}";
		// The set holds codes 1 and 2, green and blue.
		String split = "{'node_id':[0],'feature':[0],'split_kind':['category_set'],'category_set':[[1,2]],'leaf_id':[1,2],'label':";
		// sklearn sends the categories of the set right
		ModelFolder regressor = folder("DECISION_TREE", "['color']", "[]", split + "[5,7]}").json("category_levels.json", levels);
		// Red has code 0, outside the set, so it goes left to 5.
		assertEquals(5.0, predict(regressor, "color", "red"));
		assertEquals(7.0, predict(regressor, "color", "green"));
		// lightgbm sends them left
		ModelFolder classifier = folder("DECISION_TREE", "['color']", "['a','b']", split + "[[1,0],[0,1]],'lightgbm':true}").json("category_levels.json", levels);
		// Blue is in the set, which lightgbm sends left.
		assertArrayEquals(new double[] {1, 0}, probas(classifier, "color", "blue"));
		assertArrayEquals(new double[] {0, 1}, probas(classifier, "color", "red"));
	}

	@Test
	void multiLayerPerceptrons() throws Exception {
		// RELU hidden units x and -x, then 1 + 2 h0 + 3 h1
		ModelFolder regressor = folder("MULTI_LAYER_PERCEPTRON", "[]", "{'activation':'RELU','biases':[[0,0],[1]],'weights':[[[1],[-1]],[[2,3]]]}");
		// x = 2: hidden units 2 and 0, so 1 + 4.
		assertEquals(5.0, predict(regressor, "x", 2.0));
		// x = -1: hidden units 0 and 1, so 1 + 3.
		assertEquals(4.0, predict(regressor, "x", -1.0));
		// one output unit: the second class has sigmoid(0.5 + 2 tanh(x))
		ModelFolder classifier = folder("MULTI_LAYER_PERCEPTRON", "['a','b']", "{'activation':'TANH','biases':[[0],[0.5]],'weights':[[[1]],[[2]]]}");
		double p = sigmoid(0.5 + 2 * Math.tanh(1));
		assertArrayEquals(new double[] {1 - p, p}, probas(classifier, "x", 1.0), 1e-12);
	}
}
