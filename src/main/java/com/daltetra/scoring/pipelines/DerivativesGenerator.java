/*
 * Adds log, square-root and square features for each configured numeric column. Output names are
 * built once in the constructor and reused for every observation; the static name helpers let
 * other code derive the same keys.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.util.Arrays;

public class DerivativesGenerator implements Processor {
    private static final long serialVersionUID = 0L;

    private final String[] columns;
    private final String[] logNames;
    private final String[] sqrtNames;
    private final String[] squareNames;

    /**
     * The three name arrays run parallel to columns: index i in each belongs to columns[i].
     */
    public DerivativesGenerator(String[] columns) {
        this.columns = columns;
        logNames = new String[columns.length];
        sqrtNames = new String[columns.length];
        squareNames = new String[columns.length];
        for (int i = 0; i < columns.length; ++i) {
            String c = columns[i];
            logNames[i] = logName(c);
            sqrtNames[i] = sqrtName(c);
            squareNames[i] = squareName(c);
        }
    }

    public static String logName(String c) {
        return "NUM_DERIVATIVE:log(" + c + ")";
    }

    public static String sqrtName(String c) {
        return "NUM_DERIVATIVE:sqrt(" + c + ")";
    }

    public static String squareName(String c) {
        return "NUM_DERIVATIVE:" + c + "^2";
    }

    /**
     * Returns a copy of the column array, while the name getters below hand out the internal
     * arrays that process writes with.
     */
    public String[] getColumns() {
        return Arrays.copyOf(columns, columns.length);
    }

    public String[] getLogNames() {
        return logNames;
    }

    public String[] getSqrtNames() {
        return sqrtNames;
    }

    public String[] getSquareNames() {
        return squareNames;
    }

    /**
     * Negative input gives 0. Zero gives log(1e-8), about -18.42, rather than negative infinity.
     */
    private static double log(double x) {
        return x < 0 ? 0 : Math.log(x + 1e-8);
    }

    /**
     * Non-positive input gives 0, so a negative value never produces NaN.
     */
    private static double sqrt(double x) {
        return x <= 0 ? 0 : Math.sqrt(x);
    }

    @Override
    public void process(RawObservation data) {
        for (int i = 0; i < columns.length; ++i) {
            // A null value writes null under all three output keys, so the keys are still present.
            // A Double is transformed. Any other type sets an error and stops, and outputs already
            // written for earlier columns stay in the observation.
            Object val = data.get(columns[i]);
            if (val == null) {
                data.put(logNames[i], null);
                data.put(sqrtNames[i], null);
                data.put(squareNames[i], null);
            } else if (val instanceof Double) {
                double d = (Double) val;
                data.put(logNames[i], log(d));
                data.put(sqrtNames[i], sqrt(d));
                // Very large values can overflow the square to infinity; for example, 1e200
                // squared does.
                data.put(squareNames[i], d * d);
            } else {
                data.setError("Invalid format for " + columns[i] + " for derivatives generation.");
                return;
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder().append("DerivativesGenerator(");
        for (int i = 0; i < columns.length; ++i) {
            s.append(columns[i]);
            if (i != columns.length - 1) {
                s.append(" ; ");
            }
        }
        return s.append(")").toString();
    }
}
