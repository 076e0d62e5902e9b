/*
 * Runs the override step for one scored row, with a subclass supplying the model-specific parts.
 * apply first requires init to have run, then lets the subclass copy raw outputs into the row. It
 * then asks the outcome computer for the first matching candidate and lets the subclass build the
 * overridden result, or tags the raw result as unmatched. init must be called once before any
 * apply, or apply throws IllegalStateException.
 */
package com.daltetra.scoring.pipelines.overrides;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.pipelines.OverrideInfo;
import com.daltetra.scoring.pipelines.Result;
import com.daltetra.scoring.util.RawObservation;

import java.io.Serializable;

public abstract class OverridesLayerBase<T extends Result<?>> implements Serializable {

	protected boolean initialized = false;
	private final OverridesOutcomeComputer<RawObservation> outcomeComputer;

	OverridesLayerBase(OverridesOutcomeComputer<RawObservation> outcomeComputer) {
		this.outcomeComputer = outcomeComputer;
	}

	public Try<T> apply(RawObservation obs, T rawResult) {
		checkInitialized();
		// This must come before the lookup, because filters can refer to the prediction columns
		// that this step adds to the row.
		prepareRowForOverride(obs, rawResult);
		OverridesOutcomeComputer.OutcomeCandidate<RawObservation> candidate = outcomeComputer.getOutcomeCandidate(obs);
		T result;
		if (candidate != null) {
			result = applyOverride(candidate, rawResult);
		} else {
			// With no match, the raw result object itself is returned after its override info is
			// set to no-match.
			result = rawResult;
			result.setOverrideInfo(OverrideInfo.noMatch());
		}
		// The return is always a success. Exceptions thrown by applyOverride, such as an
		// unsupported outcome type, propagate instead of being wrapped in the Try.
		return Try.success(result);
	}

	public void init() {
		outcomeComputer.init();
		this.initialized = true;
	}

	abstract void prepareRowForOverride(RawObservation originalRow, T rawResult);

	abstract T applyOverride(OverridesOutcomeComputer.OutcomeCandidate<RawObservation> candidate, T rawResult);

	protected void checkInitialized() {
		if (!initialized) {
			throw new IllegalStateException("Overrides layer not initialized");
		}
	}

}
