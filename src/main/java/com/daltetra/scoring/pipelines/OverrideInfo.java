/*
 * Records the outcome of an override rule for a prediction and serialises it to JSON with Gson.
 * ruleMatched is derived from whether a rule name is present, and the public constructor always
 * marks the policy ENFORCED. The factory methods build the no-match and declined cases.
 */
package com.daltetra.scoring.pipelines;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class OverrideInfo {
    public enum RulePolicy {
        DECLINED,
        ENFORCED
    }

    public final String appliedRule;
    public final boolean ruleMatched;
    public final Result.RawResult rawResult;

    public final Boolean predictionChanged;
    public final RulePolicy rulePolicy;

    // we rely on Gson().toJson(obj) instead of having to reimplement
    // object serialization
    private static final Gson gson = new GsonBuilder().create();

    private OverrideInfo(String appliedRule, Boolean predictionChanged, RulePolicy rulePolicy, Result.RawResult rawResult) {
        this.appliedRule = appliedRule;
        this.predictionChanged = predictionChanged;
        this.rawResult = rawResult;
        this.rulePolicy = rulePolicy;
        // Derived rather than passed in, so ruleMatched can never disagree with appliedRule.
        this.ruleMatched = appliedRule != null;
    }

    public OverrideInfo(
            String appliedRule,
            Boolean predictionChanged,
            Result.RawResult rawResult
    ) {
        this(appliedRule, predictionChanged, RulePolicy.ENFORCED, rawResult);
    }

    /**
     * Gson leaves out null fields and static fields by default, so noMatch() serialises to just
     * {"ruleMatched":false}.
     */
    public String toJson() {
        return gson.toJson(this);
    }

    public static OverrideInfo noMatch() {
        return new OverrideInfo(null, null, null, null);
    }

    public static OverrideInfo declined(
            String appliedRule,
            Result.RawResult rawResult
    ) {
        // A declined rule is always recorded with predictionChanged set to true.
        return new OverrideInfo(appliedRule, true, RulePolicy.DECLINED, rawResult);
    }
}
