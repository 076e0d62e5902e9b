/*
 * Fills missing values in the observation with per-column constants taken from columnMapping, and
 * leaves columns not in the mapping untouched.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.util.Map;

public class ImputeWithValue implements Processor {
    private static final long serialVersionUID = 0L;

    private static final String EMPTY = "";

    private final boolean emptyStringIsNull;
    private final Map<String, Object> columnMapping;

    public ImputeWithValue(Map<String, Object> columnMapping, boolean emptyStringIsNull) {
        this.columnMapping = columnMapping;
        this.emptyStringIsNull = emptyStringIsNull;
    }

    public Map<String, Object> getColumnMapping() {
        return columnMapping;
    }

    @Override
    public void process(RawObservation data) {
        // With emptyStringIsNull set, an empty string is replaced as well as null; without it,
        // only null is replaced.
        if (emptyStringIsNull) {
            for (Map.Entry<String, Object> e : columnMapping.entrySet()) {
                Object x = data.get(e.getKey());
                // equals returns false for any non-String value, so only a real empty string
                // matches; a string of whitespace is kept.
                if (x == null || EMPTY.equals(x)) {
                    data.put(e.getKey(), e.getValue());
                }
            }
        } else {
            for (Map.Entry<String, Object> e : columnMapping.entrySet()) {
                if (data.get(e.getKey()) == null) {
                    data.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder().append("ImputeWithValue(");
        // Every entry, including the last, is followed by " ; ".
        for (Map.Entry<String, Object> e : columnMapping.entrySet()) {
            s.append(e.getKey()).append(" -> ").append(e.getValue()).append(" ; ");
        }
        return s.append(")").toString();
    }
}
