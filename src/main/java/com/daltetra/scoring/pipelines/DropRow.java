/*
 * Flags an observation with an error when any listed column is missing.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

public class DropRow implements Processor {
    private static final long serialVersionUID = 0L;

    private final String[] columns;

    public DropRow(String[] columns) {
        this.columns = columns;
    }

    public String[] getColumns() {
        return columns;
    }

    @Override
    public void process(RawObservation data) {
        for (String col : columns) {
            Object value = data.get(col);
            // Only null or an empty String counts as missing; whitespace and values of other types
            // pass. The scan stops at the first missing column, so the error names only that
            // column.
            if (value == null || (value instanceof String && ((String)value).isEmpty())) {
                data.setError("Row was dropped due to missing value for " + col);
                return;
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder().append("DropRow(");
        for (int i = 0; i < columns.length; ++i) {
            s.append(columns[i]);
            if (i != columns.length - 1) {
                s.append(" ; ");
            }
        }
        return s.append(")").toString();
    }
}
