/*
 * Classifies a vector with a multilayer network from GenericMLP, reading the raw output layer and
 * converting it to probabilities. A single output unit is treated as binary and passed through the
 * LOGISTIC activation; wider outputs go through softmax, and predict takes the argmax.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.util.MathUtils;

public class MLPClassifier extends GenericMLP implements ProbabilisticClassifier {
    private static final long serialVersionUID = 1L;

    private final int numClasses;

    public MLPClassifier(Activation activation, double[][] biases, double[][][] weights) {
        super(activation, biases, weights);
        // An output layer of width 1 gives 2 classes; width 4 gives 4.
        this.numClasses = Math.max(biases[biases.length-1].length, 2);
    }

    @Override
    public Try<double[]> probabilities(Vector v) {
        double[] raw = decisionFunction(v).get();
        if (numClasses == 2) {
            double[] p = new double[2];
            p[1] = Activation.LOGISTIC.function.apply(raw[0]);
            // Slot 1 holds the positive-class probability and slot 0 its complement.
            p[0] = 1.0 - p[1];
            return Try.success(p);
        } else {
            return Try.success(MathUtils.softmax(raw));
        }

    }

    @Override
    public Try<double[]> decisionFunction(Vector v) {
        double[] dec=getRawOutputs(v);
        return Try.success(dec);
    }

    @Override
    public Try<Integer> predict(Vector v) {
        Try<double[]> t=probabilities(v);
        if(t.isSuccess()) return Try.success(MathUtils.argmax(probabilities(v).get()));
        return Try.failure("prediction failed");
    }

    @Override
    public int getNumClasses() {
        return numClasses;
    }
}
