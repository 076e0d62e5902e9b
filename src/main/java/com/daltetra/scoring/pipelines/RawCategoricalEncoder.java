/*
 * Replaces each listed column's category text with a numeric code from the stored level list. A
 * known level gets its position, a missing value gets a reserved code, and a category not in the
 * list gets -1. The codes overwrite the original column values.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RawCategoricalEncoder implements Processor {
    private static final long serialVersionUID = 1L;

    public static final String RAW_CATEGORICAL_MISSING_CATEGORY = "_DKU_NA_";
    public static final double UNSEEN_CATEGORY_VALUE = -1;

    private final String[] columns;
    /**
     * Known levels per column; a column with no entry gets no encoding, and process then fails on
     * it.
     */
    private final Map<String, List<String>> categoryLevels;
    private final String missingCategory;

    private final Map<String, Map<String, Double>> encodings = new HashMap<>();

    public RawCategoricalEncoder(
            String[] columns,
            Map<String, List<String>> categoryLevels,
            String missingCategory) {
        this.columns = columns;
        this.categoryLevels = categoryLevels;
        this.missingCategory = missingCategory;
        for (String column : columns) {
            List<String> categoryValues = categoryLevels.get(column);
            if (categoryValues != null) {
                encodings.put(column, buildEncoding(categoryValues));
            }
        }
    }

    /**
     * Example: levels [a, b] with missing category "NA" give a=0.0, b=1.0 and NA=2.0. If "NA" is
     * itself a level, it keeps its list position instead. A repeated level keeps its last
     * position.
     */
    private Map<String, Double> buildEncoding(List<String> categoryValues) {
        Map<String, Double> columnEncoding = new HashMap<>(categoryValues.size() + 1);
        for (int code = 0; code < categoryValues.size(); code++) {
            columnEncoding.put(categoryValues.get(code), (double) code);
        }
        if (!columnEncoding.containsKey(missingCategory)) {
            columnEncoding.put(missingCategory, (double) categoryValues.size());
        }
        return columnEncoding;
    }

    @Override
    public void process(RawObservation data) {
        for (String column : columns) {
            if (!encodings.containsKey(column)) {
                data.setError("Missing stored category levels for column '" + column + "'");
                // Columns processed before this one are already encoded.
                return;
            }
            String categoryValue = data.getAsString(column);
            if (categoryValue == null) {
                // Missing values are encoded as the missing category, which the encoding always records
                categoryValue = missingCategory;
            }
            Double code = encodings.get(column).get(categoryValue);
            // Unknown categories get -1, a value no stored level can receive, since level codes
            // start at zero.
            data.put(column, code == null ? UNSEEN_CATEGORY_VALUE : code);
        }
    }

    @Override
    public String toString() {
        return "RawCategoricalEncode(" + String.join(", ", Arrays.asList(columns)) + ")";
    }
}
