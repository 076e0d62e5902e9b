/*
 * An outcome computer whose overrides use simple filter descriptions. init registers one candidate
 * per override in the order of the params' list, each matched by a SimpleFilterDescChecker built
 * from its filter, and then marks the computer ready for lookups.
 */
package com.daltetra.scoring.pipelines.overrides;

import com.daltetra.scoring.models.filter.SimpleFilterDesc;
import com.daltetra.scoring.models.filter.SimpleFilterDescChecker;
import com.daltetra.scoring.models.overrides.MLOverridesParamsBase;
import com.daltetra.scoring.models.overrides.MLOverridesParamsExportable;
import com.daltetra.scoring.util.RawObservation;

import java.io.Serializable;

public class SimpleOverridesOutcomeComputer extends OverridesOutcomeComputer<RawObservation> implements Serializable {

  private final MLOverridesParamsExportable overridesParams;

  public SimpleOverridesOutcomeComputer(MLOverridesParamsExportable overridesParams) {
    this.overridesParams = overridesParams;
  }


  @Override
  public void init() {
    for (MLOverridesParamsBase.MLOverride<SimpleFilterDesc> override : overridesParams.overrides) {
      // List order is kept, so the first override in the params that matches a row is the one
      // applied.
      registerCandidate(override.name, override.outcome, new SimpleFilterDescChecker(override.filter));
    }

    // The flag is set only after every override is registered. If building a checker throws, the
    // computer stays uninitialized and lookups keep failing.
    initialized = true;
  }
}
