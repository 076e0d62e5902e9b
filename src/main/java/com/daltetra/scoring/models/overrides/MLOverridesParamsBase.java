package com.daltetra.scoring.models.overrides;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class MLOverridesParamsBase<T> implements Serializable {

    public List<MLOverride<T>> overrides = new ArrayList<>();

    protected MLOverridesParamsBase(){}

    public boolean hasOverrides() {
        // A null list counts as having no overrides.
        return overrides != null && !overrides.isEmpty();
    }

    /**
     * Describes an override.
     * Contains:
     * @filter: a filter object
     * @outcome: if an observation matches the @filter, its outcome will be overridden using this
     */
    public static class MLOverride<T> implements Serializable {

        public String name = "Override";

        public T filter;

        public Outcome outcome;

        /**
         * Describes an override outcome
         * Can be an interval, a category or a decline
         */
        public static class Outcome implements Serializable {
            /**
             * Outcome kind; the fields in use depend on it: INTERVAL uses minValue and maxValue,
             * CATEGORY uses category.
             */
            public enum Type {
                INTERVAL,
                CATEGORY,
                DECLINED
            }

            public Type type;
            public String category;
            public Double minValue;
            public Double maxValue;

            @Override
            public String toString() {
                // A null type throws NullPointerException at the switch.
                switch (type) {
                    case INTERVAL:
                        // Unset bounds print as null, e.g. "[null, 5.0]".
                        return "[" + minValue + ", " + maxValue + "]";
                    case CATEGORY:
                        return category;
                    case DECLINED:
                        return "Declined";
                    default:
                        throw new IllegalArgumentException("Unreachable");
                }
            }
        }

        @Override
        public String toString() {
            return "MLOverride("+name+")";
        }
    }
}
