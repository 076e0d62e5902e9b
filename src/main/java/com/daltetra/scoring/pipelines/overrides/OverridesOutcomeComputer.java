/*
 * Keeps an ordered list of override candidates, each a name, an outcome and a filter, and returns
 * the first one whose filter matches an observation. Subclasses fill the list in init through
 * registerCandidate and then set initialized. Any lookup before that throws IllegalStateException.
 */
package com.daltetra.scoring.pipelines.overrides;

import com.daltetra.scoring.models.overrides.MLOverridesParamsBase;

import java.util.ArrayList;
import java.util.List;

public abstract class OverridesOutcomeComputer<T> {

  public interface OverrideFilter<T> {
    Boolean matches(T t);
  }

  public static class OutcomeCandidate<T> {
    public final MLOverridesParamsBase.MLOverride.Outcome outcome;
    public final String overrideName;
    private final OverrideFilter<T> filter;

    public OutcomeCandidate(String overrideName, MLOverridesParamsBase.MLOverride.Outcome outcome, OverrideFilter<T> filter) {
      this.overrideName = overrideName;
      this.outcome = outcome;
      this.filter = filter;
    }
  }

  /**
   * Registration order is priority order. If two filters match the same row, the
   * earlier-registered candidate wins.
   */
  List<OutcomeCandidate<T>> candidates = new ArrayList<>();
  public boolean initialized = false;

  protected void checkInitialized() {
    if (!initialized) {
      throw new IllegalStateException("Outcome computer not initialized");
    }
  }

  public OutcomeCandidate<T> getOutcomeCandidate(T obs) {
    checkInitialized();
    for (OutcomeCandidate<T> candidate : candidates) {
      if (candidate.filter.matches(obs)) {
        return candidate;
      }
    }
    // A null return means that no override applies. OverridesLayerBase turns this into a no-match
    // result.
    return null;
  }

  /**
   * The initialized flag is not checked here, so candidates added after init are still consulted
   * by later lookups.
   */
  public void registerCandidate(String overrideName, MLOverridesParamsBase.MLOverride.Outcome outcome, OverrideFilter<T> filter) {
    candidates.add(new OutcomeCandidate(overrideName, outcome, filter));
  }

  public abstract void init();
}
