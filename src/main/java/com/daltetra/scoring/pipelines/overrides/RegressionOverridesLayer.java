/*
 * Applies overrides to regression predictions. Before the filters run, the row receives the
 * prediction and, when the result has a prediction interval, its lower and upper bounds, its size,
 * and its size relative to the prediction. An INTERVAL override clamps the prediction into the
 * outcome's minimum and maximum, and DECLINED replaces the result with a declined one. Both keep
 * the raw result in the override info.
 */
package com.daltetra.scoring.pipelines.overrides;

import com.daltetra.scoring.models.overrides.MLOverridesParamsBase;
import com.daltetra.scoring.pipelines.OverrideInfo;
import com.daltetra.scoring.pipelines.RegressionResult;
import com.daltetra.scoring.util.RawObservation;

public class RegressionOverridesLayer extends OverridesLayerBase<RegressionResult> {

	public static final String PREDICTION_INTERVAL_LOWER_COL = "prediction_interval_lower";
	public static final String PREDICTION_INTERVAL_UPPER_COL = "prediction_interval_upper";
	public static final String PREDICTION_INTERVAL_SIZE_COL = "prediction_interval_size";
	public static final String PREDICTION_INTERVAL_RELATIVE_SIZE_COL = "prediction_interval_relative_size";

	public RegressionOverridesLayer(OverridesOutcomeComputer<RawObservation> outcomeComputer) {
		super(outcomeComputer);
	}

	@Override
	void prepareRowForOverride(RawObservation originalRow, RegressionResult rawResult) {
		final Double prediction = rawResult.getPrediction();
		originalRow.put(ProbabilisticClassificationOverridesLayer.PREDICTION_COL, prediction);
		// The interval columns are written only when an interval is present. Otherwise the row
		// gets none of the four columns.
		rawResult.getPredictionInterval()
				.ifPresent(interval -> {
					originalRow.put(PREDICTION_INTERVAL_LOWER_COL, interval.lower);
					originalRow.put(PREDICTION_INTERVAL_UPPER_COL, interval.upper);
					originalRow.put(PREDICTION_INTERVAL_SIZE_COL, interval.size);

					// The null check comes first, so the comparison with 0 never unboxes null. A
					// null, NaN or zero prediction gives null instead of a division result. For
					// example, size 4 with prediction 20 gives 0.2, and prediction 0 gives null.
					Double intervalRelativeSize = (prediction == null) || prediction.isNaN() || prediction == 0 ?
							null :
							(interval.size / prediction);

					originalRow.put(PREDICTION_INTERVAL_RELATIVE_SIZE_COL, intervalRelativeSize);
				});
	}

	@Override
	RegressionResult applyOverride(OverridesOutcomeComputer.OutcomeCandidate<RawObservation> candidate,
			RegressionResult rawResult) {
		final MLOverridesParamsBase.MLOverride.Outcome outcome = candidate.outcome;
		final RegressionResult result;
		final RegressionResult.RawResult rawResultInfo = new RegressionResult.RawResult(rawResult);

		switch (outcome.type) {
			case INTERVAL: {
				// Clamps the raw prediction into the outcome's range. With min 0 and max 100, a
				// prediction of 130 becomes 100, -5 becomes 0, and 50 stays 50. If min is greater
				// than max, the result is always min.
				Double newPred = Math.max(outcome.minValue, Math.min(outcome.maxValue, rawResult.getPrediction()));
				result = rawResult.withNewPrediction(newPred);
				// The changed flag is false when the raw prediction already lay inside the range
				// and the clamp left it unchanged.
				result.setOverrideInfo(new OverrideInfo(candidate.overrideName, !rawResult.getPrediction().equals(result.getPrediction()), rawResultInfo));
				break;
			}
			case DECLINED:
				result = RegressionResult.declined();
				result.setOverrideInfo(OverrideInfo.declined(candidate.overrideName, rawResultInfo));
				break;
			default:
				throw new IllegalArgumentException(
						"Unsupported Outcome Type (" + outcome.type + "). Regression only supports interval or declined override");
		}
		return result;
	}

}
