/*
 * One-hot encodes categorical columns into "dummy:col:level" features set to 1.0. Only the single
 * matching dummy is written and other dummies are left absent. columns, levels and withOthers run
 * parallel by index.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.util.List;
import java.util.Set;

public class Dummifier implements Processor {

    private static final String N_A = "N/A";
    private static final String OTHERS = "__Others__";
    private static final long serialVersionUID = 0L;
    private final String[] columns;
    private final List<Set<String>> levels;
    private final boolean[] withOthers;

    public Dummifier(String[] columns, List<Set<String>> levels, boolean[] withOthers) {
        this.columns = columns;
        this.levels = levels;
        this.withOthers = withOthers;
    }

    public String[] getColumns() {
        return columns;
    }

    public List<Set<String>> getLevels() {
        return levels;
    }

    public boolean[] getWithOthers() {
        return withOthers;
    }

    public static String dummifyName(String col, String level) {
        return "dummy:" + col + ":" + level;
    }

    @Override
    public void process(RawObservation data) {
        for (int i = 0; i < columns.length; ++i) {
            String col = columns[i];
            // The cast requires a String or null; a value of any other type throws
            // ClassCastException.
            String level = (String) data.get(col);
            // A null value always maps to the N/A dummy, even when N/A is not a listed level. An
            // unseen level maps to __Others__ only when withOthers[i] is set; for example, levels
            // {red, blue} with value green give dummy:col:__Others__, and otherwise nothing is
            // written.
            if (level == null) {
                data.put(dummifyName(col, N_A), 1.0);
            } else if (levels.get(i).contains(level)) {
                data.put(dummifyName(col, level), 1.0);
            } else if (withOthers[i]) {
                data.put(dummifyName(col, OTHERS), 1.0);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder().append("Dummifier(");
        for (int i = 0; i < columns.length; ++i) {
            s.append(columns[i]).append(" in [");
            for (String l : levels.get(i)) {
                // Each level is followed by ", ", including the last one before "]".
                s.append(l).append(", ");
            }
            s.append("]");
            if (i != columns.length - 1) {
                s.append(" ; ");
            }
        }
        return s.append(")").toString();
    }
}
