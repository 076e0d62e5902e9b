/*
 * Preprocessing step that writes a 1.0 or 0.0 flag for each listed numeric column, depending on
 * whether its value exceeds the matching threshold. The columns, outputColumns and thresholds
 * arrays are read by the same index.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

public class Binarizer implements Processor {

    private static final long serialVersionUID = 0;

    private final String[] columns;
    private final String[] outputColumns;
    private final double[] thresholds;

    public Binarizer(String[] columns, String[] outputColumns, double[] thresholds) {
        this.columns = columns;
        this.outputColumns = outputColumns;
        this.thresholds = thresholds;
    }

    public String[] getColumns() {
        return columns;
    }

    public String[] getOutputColumns() {
        return outputColumns;
    }

    public double[] getThresholds() {
        return thresholds;
    }

    @Override
    public void process(RawObservation data) {
        // Columns are processed in order. The first bad value sets an error and stops, so flags
        // already written for earlier columns stay in the observation.
        for (int i = 0; i < columns.length; i++) {
            String col = columns[i];
            Object value = data.get(col);
            // Only a Double passes this check; an Integer or a numeric string is reported as an
            // error.
            if (value == null || !(value instanceof Double)) {
                data.setError("Failed to binarize " + col + " due to improper (null or non-numeric) value");
                return;
            }
            // The comparison is strict. Example: threshold 0.5 gives 0.0 for a value of 0.5 and
            // 1.0 for a value of 0.6.
            if ((Double) data.get(col) > this.thresholds[i]) {
                data.put(outputColumns[i], 1d);
            } else {
                data.put(outputColumns[i], 0d);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder().append("Binarizer(");
        for (int i = 0; i < columns.length; i++) {
            s.append(columns[i]).append(">").append(thresholds[i]);
            if (i != columns.length - 1) {
                s.append(" ; ");
            }
        }
        return s.append(")").toString();
    }
}
