package com.daltetra.scoring.models.overrides;

import com.daltetra.scoring.models.filter.SimpleFilterDesc;

import java.io.Serializable;

/**
 * Override parameters whose filters are SimpleFilterDesc objects
 */
public class MLOverridesParamsExportable extends MLOverridesParamsBase<SimpleFilterDesc> implements Serializable {

}
