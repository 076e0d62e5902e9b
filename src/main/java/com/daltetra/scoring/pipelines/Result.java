/*
 * Base for model outputs: stores an immutable prediction of type T plus mutable override
 * information that callers attach afterwards through setOverrideInfo or the public field.
 */
package com.daltetra.scoring.pipelines;

public abstract class Result<T> {
    public OverrideInfo overrideInfo;

    private final T prediction;

    public abstract static class RawResult {
        private final Object prediction;

        public RawResult(Result<?> result) {
            this.prediction = result.prediction;
        }
    }

    public Result(T prediction) {
        this.prediction = prediction;
    }

    public T getPrediction() {
        return prediction;
    }

    public void setOverrideInfo(OverrideInfo overrideInfo) {
        this.overrideInfo = overrideInfo;
    }

    public boolean hasOverrideInfo() {
        return overrideInfo != null;
    }

    /**
     * A result counts as declined only through attached override info whose policy is DECLINED;
     * the prediction value plays no part.
     */
    public boolean isDeclined() {
        return hasOverrideInfo() && overrideInfo.rulePolicy == OverrideInfo.RulePolicy.DECLINED;
    }

    public String getOverrideInfoAsJson() {
        return overrideInfo.toJson();
    }
}
