/*
 * Applies overrides for classifiers that output one probability per class. Before the filters run,
 * the row receives the predicted label, a proba_<class> column for each class, and an uncertainty
 * equal to one minus the highest probability. A matching category override replaces the
 * probabilities with a one-hot vector on the chosen class. A declined override returns an empty
 * result in the same partition. Both keep the raw result, with the class names, in the override
 * info.
 */
package com.daltetra.scoring.pipelines.overrides;

import com.daltetra.scoring.models.overrides.MLOverridesParamsBase;
import com.daltetra.scoring.pipelines.ClassificationResult;
import com.daltetra.scoring.pipelines.OverrideInfo;
import com.daltetra.scoring.util.RawObservation;

import java.util.HashMap;
import java.util.Map;

public class ProbabilisticClassificationOverridesLayer extends OverridesLayerBase<ClassificationResult> {

	/**
	 * The order of this array must match the order of the result's probability array, because
	 * index i pairs classes[i] with probabilities[i].
	 */
	private final String[] classes;
	private final Map<String, Integer> classToIndexMap;

	public static final String UNCERTAINTY_COL = "prediction_uncertainty";
	public static final String PREDICTION_COL = "prediction";
	private static final String PROBA_COL_PREFIX = "proba_";

	public ProbabilisticClassificationOverridesLayer(OverridesOutcomeComputer<RawObservation> outcomeComputer,
			String[] classes) {
		super(outcomeComputer);
		this.classes = classes;
		this.classToIndexMap = initClassToIndexMap(classes);
	}

	/**
	 * Maps each class name to its position, for constant-time lookup of an override's category.
	 * With duplicate names, the later index wins.
	 */
	private Map<String, Integer> initClassToIndexMap(String[] classes) {
		final Map<String, Integer> map = new HashMap<>();
		for (int i = 0; i < classes.length; i++) {
			map.put(classes[i], i);
		}
		return map;
	}

	@Override
	void prepareRowForOverride(RawObservation originalRow, ClassificationResult rawResult) {
		originalRow.put(PREDICTION_COL, rawResult.getPrediction());
		final double[] rawProbas = rawResult.getProbabilities();
		// Starting from 0.0 works because probabilities are not negative. With no classes, the
		// uncertainty comes out as 1.0.
		double maxProba = 0.0;
		for (int i = 0; i < classes.length; i++) {
			// For example, classes [yes, no] with probabilities [0.2, 0.8] give proba_yes=0.2 and
			// proba_no=0.8, and the uncertainty below is about 0.2.
			originalRow.put(PROBA_COL_PREFIX + classes[i], rawProbas[i]);
			maxProba = Math.max(maxProba, rawProbas[i]);
		}
		originalRow.put(UNCERTAINTY_COL, 1.0 - maxProba);
	}

	@Override
	ClassificationResult applyOverride(OverridesOutcomeComputer.OutcomeCandidate<RawObservation> candidate,
			ClassificationResult rawResult) {
		final MLOverridesParamsBase.MLOverride.Outcome outcome = candidate.outcome;
		final ClassificationResult result;
		final ClassificationResult.RawResult rawResultInfo = new ClassificationResult.RawResult(rawResult, classes);

		switch (outcome.type) {
			case CATEGORY: {
				// The lookup also validates the category. A name outside the model's classes is
				// rejected instead of producing a probability vector with no 1.0 in it.
				final Integer newPredictionIndex = classToIndexMap.get(outcome.category);
				if (newPredictionIndex == null) {
					throw new IllegalArgumentException(
							"Predicted category ('" + outcome.category + "') cannot be found in available categories");
				}
				final double[] newProbas = new double[classes.length];
				// For example, classes [a, b, c] overridden to b give probabilities [0.0, 1.0,
				// 0.0].
				newProbas[newPredictionIndex] = 1.0;
				result = new ClassificationResult(outcome.category, newProbas, rawResult.getPartition());
				// The changed flag is false when the override picks the label that the model had
				// already predicted.
				result.setOverrideInfo(new OverrideInfo(candidate.overrideName, !rawResult.getPrediction().equals(result.getPrediction()), rawResultInfo));
				break;
			}
			case DECLINED:
				// A declined row keeps only its partition, with no prediction or probabilities.
				result = ClassificationResult.empty(rawResult.getPartition());
				result.setOverrideInfo(OverrideInfo.declined(candidate.overrideName, rawResultInfo));
				break;
			default:
				throw new IllegalArgumentException(
						"Unsupported Outcome Type (" + outcome.type + "). Classification only supports category or declined override");
		}
		return result;
	}

}
