/*
 * Replaces the output of a classifier that gives only a predicted label, with no probabilities,
 * when an override matches. Before the filters run, the raw label is written into the row under
 * the shared prediction column so that filters can test it. A matching candidate then yields
 * either a new result labelled with the outcome's category or a declined result, and both keep the
 * raw result in their override info.
 */
package com.daltetra.scoring.pipelines.overrides;

import com.daltetra.scoring.models.overrides.MLOverridesParamsBase;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationResult;
import com.daltetra.scoring.pipelines.OverrideInfo;
import com.daltetra.scoring.util.RawObservation;

public class NonProbabilisticClassificationOverridesLayer
		extends OverridesLayerBase<NonProbabilisticClassificationResult> {

	public NonProbabilisticClassificationOverridesLayer(OverridesOutcomeComputer<RawObservation> outcomeComputer) {
		super(outcomeComputer);
	}

	@Override
	void prepareRowForOverride(RawObservation originalRow, NonProbabilisticClassificationResult rawResult) {
		originalRow.put(ProbabilisticClassificationOverridesLayer.PREDICTION_COL, rawResult.getPrediction());
	}

	@Override
	NonProbabilisticClassificationResult applyOverride(
			OverridesOutcomeComputer.OutcomeCandidate<RawObservation> candidate, NonProbabilisticClassificationResult rawResult) {
		final MLOverridesParamsBase.MLOverride.Outcome outcome = candidate.outcome;
		// The result is built from outcome.category before the switch. For CATEGORY outcomes this
		// is the label that replaces the raw prediction.
		final NonProbabilisticClassificationResult result = new NonProbabilisticClassificationResult(outcome.category);
		// The raw result is wrapped so that the original prediction can still be reported next to
		// the overridden one.
		final NonProbabilisticClassificationResult.RawResult rawResultInfo = new NonProbabilisticClassificationResult.RawResult(rawResult);

		switch (outcome.type) {
			case CATEGORY:
				// The changed flag compares the raw label with the new label. For example, raw
				// "churn" overridden to "churn" gives false, while raw "stay" overridden to
				// "churn" gives true.
				result.setOverrideInfo(new OverrideInfo(candidate.overrideName, !rawResult.getPrediction().equals(result.getPrediction()), rawResultInfo));
				break;
			case DECLINED:
				result.setOverrideInfo(OverrideInfo.declined(candidate.overrideName, rawResultInfo));
				break;
			// INTERVAL and any other outcome type are rejected here, because a label-only result
			// has no numeric prediction to clamp.
			default:
				throw new IllegalArgumentException(
						"Unsupported Outcome Type (" + outcome.type + "). Classification only supports category or declined override");
		}
		return result;
	}

}
