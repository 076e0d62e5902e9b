/*
 * Replaces each present column with a flag of 1.0 under its paired output name.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

public class Flagger implements Processor {
    private static final long serialVersionUID = 0L;

    private final String[] columns;
    private final String[] outputNames;

    /**
     * outputNames is read at the same index as columns, so it must be at least as long.
     */
    public Flagger(String[] columns, String[] outputNames) {
        this.columns = columns;
        this.outputNames = outputNames;
    }

    public String[] getColumns() {
        return columns;
    }

    public String[] getOutputNames() {
        return outputNames;
    }

    @Override
    public void process(RawObservation data) {
        for (int i = 0; i < columns.length; i++) {
            String col = columns[i];
            Object value = data.get(col);
            // The source column is removed and the flag is added. A null or absent column is left
            // alone and no flag is written, so the absence of a flag, not a 0, marks a missing
            // value.
            if (value != null) {
                data.remove(col);
                data.put(outputNames[i], 1.0);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder().append("Flagger(");
        for (int i = 0; i < columns.length; ++i) {
            s.append(columns[i]);
            if (i != columns.length - 1) {
                s.append(" ; ");
            }
        }
        return s.append(")").toString();
    }
}
