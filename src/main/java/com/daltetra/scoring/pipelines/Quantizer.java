/*
 * Bins numeric columns by sorted cut points. For each column it adds a value named with a
 * "quantized:" prefix that holds the bin number, and it leaves the source value in place.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class Quantizer implements Processor {
    private static final long serialVersionUID = 0L;
    private final String[] columns;
    /**
     * Cut points per column, matched to columns by position; the TreeSet sorts them and drops
     * duplicates.
     */
    private final List<TreeSet<Double>> thresholds;
    /**
     * Maps each cut to its 1-based rank in ascending order, which is the bin number for values at
     * or above that cut.
     */
    private final List<Map<Double, Double>> mappers;

    public Quantizer(String[] columns, double[][] thresholds) {
        this.columns = columns;
        this.thresholds = new ArrayList<TreeSet<Double>>(thresholds.length);
        this.mappers = new ArrayList<Map<Double, Double>>(thresholds.length);
        for (int i = 0; i < thresholds.length; ++i) {
            TreeSet<Double> cuts = new TreeSet<Double>();
            for (double d : thresholds[i])
                cuts.add(d);
            this.thresholds.add(cuts);

            Map<Double, Double> m = new HashMap<Double, Double>();
            // Example: cuts {10, 2, 5} sort to 2, 5, 10 and map to 1.0, 2.0, 3.0.
            int j = 1;
            for (double d : this.thresholds.get(i))
                m.put(d, (double) (j++));
            this.mappers.add(m);
        }
    }

    public String[] getColumns() {
        return this.columns;
    }

    public List<TreeSet<Double>> getThresholds() {
        return this.thresholds;
    }

    public List<Map<Double, Double>> getMappers() {
        return this.mappers;
    }

    private static String quantizedName(String col) {
        return "quantized:" + col;
    }

    public void process(RawObservation data) {
        for (int i = 0; i < this.columns.length; ++i) {
            // Cuts are matched to columns by index. The value must be a Double; a missing value
            // flags the observation and stops.
            Double d = (Double) data.get(this.columns[i]);
            if (d == null) {
                data.setError("Failed to quantize " + this.columns[i] + " due to missing value");
                // Columns before this one already carry their quantized value.
                return;
            }
            // floor gives the largest cut not above the value. With the cuts above, 7 falls to 5
            // and bin 2.0, 10 falls to bin 3.0, and 1 has no floor, so it takes bin 0.0.
            Double floor = this.thresholds.get(i).floor(d);
            double index;
            if (floor == null) {
                index = 0.0;
            } else {
                index = this.mappers.get(i).get(floor);
            }

            data.put(Quantizer.quantizedName(this.columns[i]), index);
        }
    }

    public String toString() {
        StringBuilder s = new StringBuilder().append("Quantizer(");
        for (int i = 0; i < this.columns.length; ++i) {
            s.append(this.columns[i]).append(" cuts ").append(Arrays.toString(this.thresholds.get(i).toArray()));
            if (i != this.columns.length - 1)
                s.append(" ; ");
        }
        return s.append(")").toString();
    }
}
