/*
 * Result objects that the generated models return and that scoreJsonStream serializes with Gson.
 * Each holds the predicted value and the optional override info from the pipeline result it was
 * built from. Subclasses add flat prediction-interval bounds, a probability array, or a
 * label-to-probability map. Values sit in public fields because Gson serializes fields, not
 * getters.
 */
package com.daltetra.scoring.generated;

import javax.annotation.Nullable;
import com.daltetra.scoring.ClassificationResult;
import com.daltetra.scoring.RegressionResult;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationResult;
import com.daltetra.scoring.pipelines.OverrideInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public abstract class Prediction<T> {
	public final T prediction;
	public final OverrideInfo override;

	protected Prediction(T prediction, OverrideInfo override) {
		this.prediction = prediction;
		this.override = override;
	}

	public T getPrediction() {
		return prediction;
	}

	public Optional<OverrideInfo> getOverrideInfo() {
		return Optional.ofNullable(override);
	}

	public static class Regression extends Prediction<Double> implements RegressionResult {
		@Nullable
		public final Double predictionIntervalLower;
		@Nullable
		public final Double predictionIntervalUpper;

		protected Regression(com.daltetra.scoring.pipelines.RegressionResult result) {
			super(result.getPrediction(), result.overrideInfo);
			// The interval bounds are flattened into nullable fields. Gson's default settings
			// leave null fields out of the JSON, so a result without an interval shows no bounds.
			predictionIntervalLower = result.getPredictionInterval().map(i -> i.lower).orElse(null);
			predictionIntervalUpper = result.getPredictionInterval().map(i -> i.upper).orElse(null);
		}

		@Override
		public Optional<Double> getPredictionIntervalLower() {
			return Optional.ofNullable(predictionIntervalLower);
		}

		@Override
		public Optional<Double> getPredictionIntervalUpper() {
			return Optional.ofNullable(predictionIntervalUpper);
		}
	}

	public static class NPClassification extends Prediction<String> implements ClassificationResult {
		protected NPClassification(NonProbabilisticClassificationResult result) {
			super(result.getPrediction(), result.overrideInfo);
		}

		@Override
		public double[] getProbabilities() {
			// Always throws, since this result carries no probabilities.
			throw new UnsupportedOperationException("Requested probabilities on non-probabilistic model");
		}
	}

	public static class PClassification extends Prediction<String> implements ClassificationResult {
		public final double[] probabilities;

		public PClassification(com.daltetra.scoring.pipelines.ClassificationResult result) {
			super(result.getPrediction(), result.overrideInfo);
			probabilities = result.getProbabilities();
		}

		@Override
		public double[] getProbabilities() {
			return probabilities;
		}
	}

	public static class PClassificationWithMap extends Prediction<String> {
		public final Map<String, Double> probabilities;

		/**
		 * Pairs labels and probabilities by index, so probas needs at least classes.length
		 * entries. For classes {"no","yes"} and probas {0.3, 0.7}, the map is {no=0.3, yes=0.7}. A
		 * null array maps every label to null, and a repeated label keeps its last value.
		 */
		protected PClassificationWithMap(PClassification classification, String[] classes) {
			super(classification.getPrediction(), classification.override);
			probabilities = new HashMap<>(classes.length);
			final double [] probas = classification.probabilities;
			for (int i = 0; i < classes.length; i ++) {
				probabilities.put(classes[i], probas != null ? Double.valueOf(probas[i]) : null);
			}
		}

		public Map<String, Double> getProbabilities() {
			return probabilities;
		}
	}
}
