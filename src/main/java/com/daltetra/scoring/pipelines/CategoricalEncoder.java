/*
 * Preprocessing step that replaces each categorical column with a fixed numeric vector looked up
 * by its string value. A null or unseen value gets that column's default vector. Level-to-vector
 * maps are built once in the constructor, one per column, and process writes each vector element
 * under its own output name.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoricalEncoder implements Processor {

    private static final long serialVersionUID = 1;

    final String[] columns;
    final String[][] levels;
    final String[][] outputNames;
    final double[][] defaults;

    /**
     * The i-th map holds column i's level-to-vector table. With duplicate levels, the last vector
     * given wins.
     */
    final List<Map<String, double[]>> encodings;

    public CategoricalEncoder(String[] columns, String[][] levels, String[][] outputNames, double[][][] encodings, double[][] defaults) {
        this.columns = columns;
        this.levels = levels;
        this.outputNames = outputNames;
        this.encodings = new ArrayList<>(columns.length);
        for (int i = 0; i < columns.length; i++) {
            Map<String, double[]> e = new HashMap<String, double[]>();
            // Level j of column i is paired with encodings[i][j], so the level and encoding arrays
            // must line up.
            for (int j = 0; j < levels[i].length; j++) {
                e.put(levels[i][j], encodings[i][j]);
            }
            this.encodings.add(e);
        }
        this.defaults = defaults;
    }

    @Override
    public void process(RawObservation data) {
        for (int i = 0; i < columns.length; i++) {
            String c = data.getAsString(columns[i]);
            // A missing value and an unseen level both fall back to defaults[i].
            double[] vals = c == null ? defaults[i] : encodings.get(i).get(c);
            if (vals == null) {
                vals = defaults[i];
            }
            // The number of outputs comes from the default vector's length, so every encoding
            // vector and outputNames[i] must be at least that long. Example: defaults of length 3
            // write three outputs.
            for (int j = 0; j < defaults[i].length; j++) {
                data.put(outputNames[i][j], vals[j]);
            }
        }
    }

    public String[] getColumns() {
        return columns;
    }

    public String[][] getLevels() {
        return levels;
    }

    public String[][] getOutputNames() {
        return outputNames;
    }

    public double[][] getDefaults() {
        return defaults;
    }

    public List<Map<String, double[]>> getEncodings() {
        return encodings;
    }

    public String toString() {
        StringBuilder s = new StringBuilder().append("CategoricalEncoder(");
        for (int i = 0; i < columns.length; i++) {
            s.append(columns[i]).append(" coded [");
            Map<String, double[]> enc = encodings.get(i);
            for (int j = 0; j < levels[i].length; j++) {
                s.append(levels[i][j]).append("->").append(Arrays.toString(enc.get(levels[i][j]))).append(", ");
            }
            s.append("]");
            if (i != columns.length - 1) {
                s.append(" ; ");
            }
        }
        return s.append(")").toString();
    }
}
