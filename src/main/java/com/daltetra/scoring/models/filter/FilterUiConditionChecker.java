/*
 * Compiles one filter condition into a row predicate once, at construction, so each later matches
 * call only applies the stored function. The operator text is resolved to an enum constant and
 * switched on to pick a lambda: emptiness checks, string equality and containment, regex, numeric
 * comparisons against num and num2, or column-to-column comparisons. A condition holding a nested
 * filter instead defers to SimpleFilterDescChecker, which builds one of these per condition, so
 * the two classes recurse through nested filters. Column comparisons coerce values to Double when
 * they parse and fall back to string ordering.
 */
package com.daltetra.scoring.models.filter;

import com.daltetra.scoring.util.RawObservation;

import java.util.Objects;
import java.util.function.Function;

public class FilterUiConditionChecker {
    /**
     * Built once by getMatchesMethod, so an unknown operator text fails in the constructor with
     * UnsupportedOperationException rather than on the first row.
     */
    private final Function<RawObservation, Boolean> matchesInternal;

    public FilterUiConditionChecker(SimpleFilterDesc.FilterUiCondition condition) {
        matchesInternal = getMatchesMethod(condition);
    }

    public Boolean matches(RawObservation row) {
        return matchesInternal.apply(row);
    }

    // Definition of empty
    private Boolean tryCheckEmptyString(RawObservation row, String colName) {
        Object val = row.get(colName);
        // Empty? ok
        // Not String? not empty
        // string: trim then ok if empty
        if (val == null) return true;

        // E.g. "  " gives true, " a " gives false, and a Double 0.0 gives false because the cast
        // fails.
        try {
            String strVal = (String)val;
            strVal = strVal.trim();
            return strVal.isEmpty();
        } catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * Returns a Double untouched and parses a String, so "10" becomes 10.0 while "abc" stays a
     * String; null reaches parseDouble, whose exception is caught, so null comes back as null, and
     * any other type comes back unchanged after the failed cast.
     */
    private Object getDoubleOrString(Object v) {
        if (v instanceof Double) return v;

        try {
            return Double.parseDouble((String) v);
        } catch (Exception e) {
            return v;
        }
    }

    /**
     * Feeds a zero difference, so ==, <= and >= give true and !=, < and > give false; used when
     * both cells are null.
     */
    private boolean compareEqual(Function<Double, Boolean> comparator) {
        return comparator.apply(0.0);
    }

    /**
     * Every ordered comparison with NaN is false and NaN != 0 is true, so only NOT_EQUALS_COL
     * matches when one side is null or the types differ.
     */
    private boolean compareDistinct(Function<Double, Boolean> comparator) {
        // Return the result of compare(+0.0, NaN)
        // This is a way to return true only for !=, which is what we want for equality/inequality
        // The case in which we want to use this is when comparing stuff "incompatible"
        // e.g. comparing a number and a string
        return comparator.apply(Double.NaN);
    }

    /**
     * Hands the sign of the difference to the comparator: "10" against 9.5 gives 0.5, so
     * GREATER_COL matches; "abc" against "abd" gives compareTo -1, so LESS_COL matches; a number
     * against an unparseable string takes the distinct path.
     */
    private boolean compareCols(RawObservation row, String col1, String col2, Function<Double, Boolean> comparator) {
        Object val1 = getDoubleOrString(row.get(col1));
        Object val2 = getDoubleOrString(row.get(col2));

        if (val1 == null && val2 == null)
            return compareEqual(comparator);

        if (val1 == null || val2 == null)
            return compareDistinct(comparator);

        if (val1 instanceof Double && val2 instanceof Double)
            return comparator.apply((Double)val1-(Double)val2);

        else if (val1 instanceof String && val2 instanceof String) {
            int strDiff = ((String)val1).compareTo((String)val2);
            return comparator.apply((double) strDiff);
        }

        else
            return compareDistinct(comparator);
    }

    private Function<RawObservation, Boolean> getMatchesMethod(SimpleFilterDesc.FilterUiCondition condition) {
        if (condition.subCondition != null) {
            // The nested checker is built inside the lambda, so the sub-filter is rebuilt on every
            // row evaluated, and its operators are only checked then.
            return r -> new SimpleFilterDescChecker(condition.subCondition).matches(r);
        }
        // Matches the operator text exactly against the enum's reprs, including their inner
        // spacing; unknown or null text throws here.
        SimpleFilterDesc.FilterUiOperator operator = SimpleFilterDesc.FilterUiOperator.fromRepr(condition.operator);
        switch (operator) {
            case NOT_EMPTY:
            case NOT_EMPTY_STRING:
                // The general and the string variants share the same trimmed-string notion of
                // empty.
                return row -> !tryCheckEmptyString(row, condition.input);

            case EMPTY:
            case EMPTY_STRING:
                return row -> tryCheckEmptyString(row, condition.input);

            case EQUALS_STRING:
                // Objects.equals lets a null cell equal a null condition.string.
                return row -> Objects.equals(row.getAsString(condition.input), condition.string);

            case EQUALS_CASE_INSENSITIVE_STRING:
                return row -> {
                    String str = row.getAsString(condition.input);
                    return str != null && str.equalsIgnoreCase(condition.string);
                };

            case NOT_EQUALS_STRING:
                return row -> !Objects.equals(row.getAsString(condition.input), condition.string);

            case CONTAINS_STRING:
                return row -> {
                    String str = row.getAsString(condition.input);
                    return str != null && str.contains(condition.string);
                };

            case CONTAINS_CASE_INSENSITIVE_STRING:
                return row -> {
                    String str = row.getAsString(condition.input);
                    // Both sides are lower-cased with the default locale before the substring
                    // test.
                    return str != null && str.toLowerCase().contains(condition.string.toLowerCase());
                };

            case NOT_CONTAINS_STRING:
                return row -> {
                    String str = row.getAsString(condition.input);
                    // A null cell counts as not containing the text, the mirror of CONTAINS_STRING
                    // returning false for it.
                    return str == null || !str.contains(condition.string);
                };

            case NOT_CONTAINS_CASE_INSENSITIVE_STRING:
                return row -> {
                    String str = row.getAsString(condition.input);
                    return str == null || !str.toLowerCase().contains(condition.string.toLowerCase());
                };

            case REGEX:
                return row -> {
                    String str = row.getAsString(condition.input);
                    // String.matches requires the whole cell to match the pattern, and the pattern
                    // is compiled again for every row.
                    return str != null && str.matches(condition.string);
                };

            case SAME:
                return row -> {
                    String strInput = row.getAsString(condition.input);
                    // Null on either side is read as empty text, so a missing cell is SAME as an
                    // empty one.
                    if (strInput == null) strInput = "";
                    String strOther = row.getAsString(condition.col);
                    if (strOther == null) strOther = "";
                    return Objects.equals(strInput, strOther);
                };

            case DIFFERENT:
                // Nulls are not mapped to empty here, so a null cell and an empty string count as
                // different.
                return row -> !Objects.equals(row.getAsString(condition.input), row.getAsString(condition.col));

            case EQUALS_NUMBER:
                // condition.num is boxed and compared with Double.equals, which treats NaN as
                // equal to NaN and 0.0 as unequal to -0.0.
                return row -> Objects.equals(row.getAsDoubleOrNaN(condition.input), condition.num);

            case NOT_EQUALS_NUMBER:
                return row -> !Objects.equals(row.getAsDoubleOrNaN(condition.input), condition.num);

            case LESS_NUMBER:
                return row -> {
                    Double val = row.getAsDoubleOrNaN(condition.input);
                    // The null check guards the unboxing; a NaN value makes every ordered
                    // comparison false.
                    return val != null && val < condition.num;
                };

            case LESS_OR_EQUAL_NUMBER:
                return row -> {
                    Double val = row.getAsDoubleOrNaN(condition.input);
                    return val != null && val <= condition.num;
                };

            case GREATER_NUMBER:
                return row -> {
                    Double val = row.getAsDoubleOrNaN(condition.input);
                    return val != null && val > condition.num;
                };

            case GREATER_OR_EQUAL_NUMBER:
                return row -> {
                    Double val = row.getAsDoubleOrNaN(condition.input);
                    return val != null && val >= condition.num;
                };

            case BETWEEN_NUMBER:
                return row -> {
                    Double val = row.getAsDoubleOrNaN(condition.input);
                    // Inclusive at both ends: with num 1 and num2 5, values 1 and 5 match and 5.1
                    // does not; if num exceeds num2 nothing matches.
                    return val != null && val >= condition.num && val <= condition.num2;
                };

            case NOT_BETWEEN_NUMBER:
                return row -> {
                    Double val = row.getAsDoubleOrNaN(condition.input);
                    // Complement of BETWEEN_NUMBER for non-null, non-NaN values; a null cell
                    // counts as outside the range.
                    return val == null || val < condition.num || val > condition.num2;
                };

            case EQUALS_COL:
                // The column operators differ only in the test applied to the difference produced
                // by compareCols.
                return row -> compareCols(row, condition.input, condition.col, diff -> diff == 0);

            case NOT_EQUALS_COL:
                return row -> compareCols(row, condition.input, condition.col, diff -> diff != 0);

            case LESS_COL:
                return row -> compareCols(row, condition.input, condition.col, diff -> diff < 0);

            case LESS_OR_EQUAL_COL:
                return row -> compareCols(row, condition.input, condition.col, diff -> diff <= 0);

            case GREATER_COL:
                return row -> compareCols(row, condition.input, condition.col, diff -> diff > 0);

            case GREATER_OR_EQUAL_COL:
                return row -> compareCols(row, condition.input, condition.col, diff -> diff >= 0);

            default:
                // Reached only if a constant is added to the enum without a case here; every
                // current constant has one.
                throw new UnsupportedOperationException("Operator not supported: " + operator);
        }
    }
}
