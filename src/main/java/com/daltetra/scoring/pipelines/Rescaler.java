/*
 * Rescales configured numeric columns of an observation in place, replacing each value x with (x -
 * shift) * inv_scale. The shift and inverse scale are those stored at the same index as the
 * column. The three arrays are parallel and read only by index, so they need equal lengths.
 * process walks the columns in order and stops at the first value that is not a Double.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.util.Arrays;
import java.util.List;

/**
 * A processor that rescales double values as (x - shift) * inv_scale.
 * Works in-place on the RawObservation
 */
public class Rescaler implements Processor {

    private static final long serialVersionUID = 0L;

    private final String[] columns;
    private final double[] shifts;
    private final double[] inv_scales;

    public Rescaler(String[] columns, double[] shifts, double[] inv_scales) {
        this.columns = columns;
        this.shifts = shifts;
        this.inv_scales = inv_scales;
    }

    /**
     * Array sizes come from columns, so shifts and inv_scales must each hold at least that many
     * entries.
     */
    public Rescaler(List<String> columns, List<Double> shifts, List<Double> inv_scales) {
        this.columns = new String[columns.size()];
        this.shifts = new double[columns.size()];
        this.inv_scales = new double[columns.size()];

        for (int i = 0; i < columns.size(); i++) {
            this.columns[i] = columns.get(i);
            this.shifts[i] = shifts.get(i);
            this.inv_scales[i] = inv_scales.get(i);
        }
    }

    public String[] getColumns() {
        return Arrays.copyOf(columns, columns.length);
    }

    public double[] getShifts() {
        return Arrays.copyOf(shifts, shifts.length);
    }

    public double[] getInv_scales() {
        return Arrays.copyOf(inv_scales, inv_scales.length);
    }


    @Override
    public void process(RawObservation data) {
        for (int i = 0; i < columns.length; i++) {
            String col = columns[i];
            Object x = data.get(col);

            // Absent or null values are left untouched. For shift 2 and inv_scale 0.5, a value of
            // 6 becomes (6 - 2) * 0.5 = 2.
            if (x != null) {
                // Only a boxed Double passes, so an Integer also errors. Columns before this one
                // have already been rewritten when the error is recorded.
                if (!(x instanceof Double)) {
                    data.setError("Column " + col + " could not be rescaled due to non-double value");
                    return;
                }
                data.put(col, ((Double)x - shifts[i]) * inv_scales[i]);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder()
                .append("Rescaler(");
        for (int i = 0; i < columns.length; i++) {
            s.append(columns[i])
                    .append(" (shift, inv_scale)=(")
                    .append(shifts[i]).append(", ").append(inv_scales[i])
                    .append(")");
            if (i != columns.length - 1)
                s.append(" ; ");
        }
        return s.append(")")
                .toString();
    }
}
