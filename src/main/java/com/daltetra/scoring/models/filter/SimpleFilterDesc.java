/*
 * Serializable description of a filter: a list of conditions joined by a mode, where each
 * condition either names a column, an operator text and operands, or wraps a whole nested filter.
 * The operator enum maps the stored operator text to constants for the checker classes, and
 * andFilter and orFilter build nested filters by wrapping each argument as a sub-condition.
 */
package com.daltetra.scoring.models.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SimpleFilterDesc implements Serializable {

    public boolean distinct;
    public boolean enabled;
    public FilterUiData uiData;

    /**
     * Each constant carries the exact text stored in FilterUiCondition.operator; lookups compare
     * it verbatim, so the doubled spaces in texts such as ">  [number]" must be kept.
     */
    public enum FilterUiOperator {
        NOT_EMPTY("not empty"),
        EMPTY("is empty"),
        NOT_EMPTY_STRING("not empty string"),
        EMPTY_STRING("empty string"),
        EQUALS_STRING("== [string]"),
        EQUALS_CASE_INSENSITIVE_STRING("== [string]i"),
        NOT_EQUALS_STRING("!= [string]"),
        SAME("== [NaNcolumn]"),                           // equality
        DIFFERENT("!= [NaNcolumn]"),
        EQUALS_NUMBER("== [number]"),
        NOT_EQUALS_NUMBER("!= [number]"),
        GREATER_NUMBER(">  [number]"),
        LESS_NUMBER("<  [number]"),
        GREATER_OR_EQUAL_NUMBER(">= [number]"),
        LESS_OR_EQUAL_NUMBER("<= [number]"),
        BETWEEN_NUMBER(">< [number]"),
        NOT_BETWEEN_NUMBER("<> [number]"),
        EQUALS_COL("== [column]"),
        NOT_EQUALS_COL("!= [column]"),
        GREATER_COL(">  [column]"),
        LESS_COL("<  [column]"),
        GREATER_OR_EQUAL_COL(">= [column]"),
        LESS_OR_EQUAL_COL("<= [column]"),
        CONTAINS_STRING("contains"),
        CONTAINS_CASE_INSENSITIVE_STRING("contains [string]i"),
        NOT_CONTAINS_STRING("not contains"),
        NOT_CONTAINS_CASE_INSENSITIVE_STRING("not contains [string]i"),
        REGEX("regex");

        private final String repr;

        FilterUiOperator(String repr) {
            this.repr = repr;
        }

        /**
         * Lets callers test operator text without handling the exception fromRepr throws.
         */
        public static boolean isSupported(String operator) {
            try {
                fromRepr(operator);
                return true;
            } catch (UnsupportedOperationException e) {
                return false;
            }
        }

        public static FilterUiOperator fromRepr(String repr) throws UnsupportedOperationException {
            // Linear scan over all constants; a null repr matches none and ends in the throw,
            // since equals(null) is false.
            for (FilterUiOperator value: FilterUiOperator.values()) {
                if (value.repr.equals(repr)) return value;
            }
            throw new UnsupportedOperationException("Unknown operator : " + repr);
        }

        public String getRepr() {
            return repr;
        }
    }


    public static class FilterUiCondition implements Serializable {
        public String input;
        public String operator;
        public String col;
        public String string;
        /**
         * Bounds for the numeric operators; as primitives they stay 0.0 when unset.
         */
        public double num;
        public double num2;
        public String date;
        public String time;
        public String date2;
        public String time2;
        public String unit;

        // Nested filter; when set, the other fields are ignored
        public SimpleFilterDesc subCondition;
    }

    public static class FilterUiData implements Serializable {
        /**
         * SimpleFilterDescChecker throws at construction for any other value.
         */
        public String mode = "&&";  // "&&" OR "||"
        public List<FilterUiCondition> conditions = new ArrayList<>();
    }

    public static SimpleFilterDesc andFilter(SimpleFilterDesc... filters) {
        return combineFilter("&&", filters);
    }

    public static SimpleFilterDesc orFilter(SimpleFilterDesc... filters) {
        return combineFilter("||", filters);
    }

    /**
     * With no filters returns null and with one returns that filter itself, unwrapped and with its
     * enabled flag untouched; otherwise builds a new enabled filter, e.g. andFilter(a, b) yields
     * mode "&&" with two conditions whose subCondition fields are a and b.
     */
    private static SimpleFilterDesc combineFilter(String mode, SimpleFilterDesc... filters) {
        if (filters.length == 0) return null;
        if (filters.length == 1) return filters[0];

        SimpleFilterDesc filter = new SimpleFilterDesc();
        filter.enabled = true;
        filter.uiData = new FilterUiData();
        filter.uiData.mode = mode;

        // Each argument becomes a condition holding only a subCondition, so the condition checker
        // evaluates it as a nested filter and ignores its other fields.
        for (SimpleFilterDesc subFilter : filters) {
            FilterUiCondition condition = new FilterUiCondition();
            condition.subCondition = subFilter;
            filter.uiData.conditions.add(condition);
        }

        return filter;
    }
}
