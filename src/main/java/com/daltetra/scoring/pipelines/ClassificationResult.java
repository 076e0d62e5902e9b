/*
 * Classification result holding the predicted label, per-class probabilities in the class order,
 * and a partition name. It can convert its probabilities to a label-keyed map.
 */
package com.daltetra.scoring.pipelines;

import java.util.HashMap;
import java.util.Map;

public class ClassificationResult extends Result<String> {

    /**
     * The probabilities matches the original classes order.
     */
    private final double[] probabilities;

    private final String partition;

    public static class RawResult extends Result.RawResult {
        public final Map<String, Double> probabilities;

        public RawResult(ClassificationResult result, String[] classes) {
            super(result);
            probabilities = result.remapProbabilities(classes);
        }
    }

    /**
     * With no probabilities, as produced by empty, every class maps to null. Otherwise the lengths
     * must match, and a repeated class label keeps the last probability.
     */
    public Map<String, Double> remapProbabilities(String[] classes) {
        Map<String, Double> res = new HashMap<String, Double>();
        if (probabilities == null) {
            for (String clazz : classes) {
                res.put(clazz, null);
            }
        } else {
            if (classes.length != probabilities.length) {
                throw new IllegalArgumentException("Size mismatch between classes(" + classes.length
                        + ") and probabilities(" + probabilities.length);
            }
            for (int i = 0; i < classes.length; i++) {
                res.put(classes[i], probabilities[i]);
            }
        }
        return res;
    }

    public ClassificationResult(String prediction, double[] probabilities, String partition) {
        super(prediction);
        this.probabilities = probabilities;
        this.partition = partition;
    }

    /**
     * Has no prediction and no probabilities, only the partition.
     */
    public static ClassificationResult empty(String partition) {
        return new ClassificationResult(null, null, partition);
    }

    public double[] getProbabilities() {
        return probabilities;
    }

    public String getPartition() {
        return partition;
    }
}
