package com.daltetra.scoring.pipelines;

import java.util.Map;

/**
 * Turns the values given for input features into the types the preprocessing stages read:
 * Double for numeric features and String for the others.
 */
public class Coercion {
    private final Map<String, Boolean> numeric;

    /**
     * One entry per input feature, true when the feature is numeric.
     */
    public Coercion(Map<String, Boolean> numeric) {
        this.numeric = numeric;
    }

    /**
     * Null for a column that is not an input feature.
     */
    public Boolean isNumeric(String column) {
        return numeric.get(column);
    }

    /**
     * A numeric text that does not parse, or an empty one, becomes null, so that the imputation
     * stage fills it. Null values and unknown columns come back unchanged.
     */
    public Object coerce(String column, Object value) {
        Boolean isNumeric = isNumeric(column);
        if (value == null || isNumeric == null) {
            return value;
        }
        if (isNumeric) {
            if (value instanceof Number) {
                // Integers and longs become Double too, the one numeric type the stages read.
                return ((Number) value).doubleValue();
            }
            if (value instanceof String) {
                try {
                    // Double.valueOf ignores surrounding spaces and accepts NaN and Infinity.
                    return Double.valueOf((String) value);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            // Other types, such as Boolean, pass unchanged even for a numeric feature.
            return value;
        }
        if (value instanceof Number) {
            // 3.0 gives "3", as the same number written in a JSON line would.
            double d = ((Number) value).doubleValue();
            // Below 1e15 a whole double fits a long exactly; larger values, NaN and infinities use
            // toString, e.g. 1e20 gives "1.0E20".
            if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                return Long.toString((long) d);
            }
            return value.toString();
        }
        return value;
    }
}
