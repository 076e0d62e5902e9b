/*
 * Turns a raw observation into a feature vector. Each stage rewrites the observation in place, in
 * list order. The values left under the output column names are then gathered into a sparse vector
 * whose positions follow the order of those names.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.SparseVector;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.util.RawObservation;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreprocessingPipeline implements Serializable {
    private static final long serialVersionUID = 0L;
    /**
     * Maps each output column name to its vector position, taken from the constructor array order;
     * getOutputColumns inverts it.
     */
    private final Map<String, Integer> columnMapping;
    private final List<Processor> stages;

    public PreprocessingPipeline(String[] outputColumns, List<Processor> stages) {
        this.stages = stages;
        this.columnMapping = new HashMap<String, Integer>();
        for (int i = 0; i < outputColumns.length; ++i)
            columnMapping.put(outputColumns[i], i);
    }

    /**
     * Read-only view; the underlying list still belongs to this pipeline.
     */
    public List<Processor> getStages() {
        return Collections.unmodifiableList(stages);
    }

    public Map<String, Integer> getColumnMapping() {
        return this.columnMapping;
    }

    public String[] getOutputColumns() {
        // Return output columns in the order of their index
        String[] columns = new String[columnMapping.size()];
        for (Map.Entry<String, Integer> e : columnMapping.entrySet())
            columns[e.getValue()] = e.getKey();
        return columns;
    }

    public Try<Vector> process(RawObservation data) {
        for (Processor p : this.stages) {
            p.process(data);
            // Stops at the first stage that flags the observation, so later stages never see a
            // partly failed row.
            if (data.hasError())
                return Try.failure("Failed to preprocess data: " + data.getErrorMessage());
        }
        Map<Integer, Double> sv = new HashMap<Integer, Double>();
        // Only keys that are output columns are kept, and each of their values must already be a
        // Double, so stages must have turned text into numbers. Output columns absent from the
        // observation get no entry.
        for (Map.Entry<String, Object> e : data.toMap().entrySet()) {
            Integer i = this.columnMapping.get(e.getKey());
            if (i != null)
                sv.put(i, (Double) e.getValue());
        }
        // The vector length is the number of output columns, whether or not each one was filled.
        return Try.success(new SparseVector(sv, this.columnMapping.size()));
    }

    public String toString() {
        StringBuilder s = new StringBuilder().append("PreprocessingPipeline(\n");
        for (Processor p : this.stages)
            s.append("\t").append(p.toString()).append("\n");
        return s.append(")").toString();
    }
}
