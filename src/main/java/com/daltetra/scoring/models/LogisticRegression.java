/*
 * Scores a vector with one linear function per class row and turns those scores into class
 * probabilities using the chosen policy. decisionFunction adds each active feature times every
 * class's coefficient to a copy of the baseline. probabilities first checks the vector size, then
 * applies softmax, normalized per-class sigmoids or clipped modified-Huber scores, and predict
 * returns the index of the largest probability.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.util.MathUtils;

import java.util.Arrays;

public class LogisticRegression implements ProbabilisticClassifier {
    private static final long serialVersionUID = 0L;

    // f(x) = <x . coefficients> + intercept
    // s(x) = policy([f_1(x),...,f_n(x)])
    public static enum Policy { ONE_VERSUS_ALL, MULTINOMIAL, MODIFIED_HUBER };

    private final Policy policy;

    // The baseline array length N is also equal to the number of target classes.
    // A ONE_VERSUS_ALL model with a single N=1 row is rejected.
    private final double[] baseline; // N x 1
    private final double[][] coefficients; // N x vectorSize

    private final int vectorSize;
    /**
     * Taken from the number of coefficient rows, while the probability helpers size their output
     * by the baseline length.
     */
    private final int nClasses;

    public LogisticRegression(Policy policy, double[] baseline, double[][] coefficients) {
        if (policy==Policy.ONE_VERSUS_ALL && baseline!=null && baseline.length==1) {
            throw new IllegalArgumentException(
                    "Malformed ONE_VERSUS_ALL logistic model: a single class row was provided. Please retrain the model or force original backend.");
        }
        this.policy = policy;
        this.baseline = baseline;
        this.coefficients = coefficients;

        // The feature count comes from the first coefficient row, and probabilities rejects
        // vectors of any other size.
        vectorSize = coefficients[0].length;
        nClasses = coefficients.length;
    }

    private double[] multinomialProbabilities(double[] dec) {
        // Softmax function applied to dec
        return MathUtils.softmax(dec);
    }

    private double[] oneVersusAllProbabilities(double[] dec) {
        // Each class gets an independent sigmoid, then all are divided by their sum so they add to
        // 1: dec {0, 0} gives 0.5 each, sum 1, result {0.5, 0.5}.
        double[] p = new double[baseline.length];
        double norm = 0;
        for (int i=0; i < baseline.length; i++) {
            // Compute sigmoid function 1 / (1 + exp(-x))
            p[i] = 1 / (1 + Math.exp(-dec[i]));
            norm += p[i];
        }
        for (int i=0; i < baseline.length; i++) {
            p[i] /= norm;
        }
        return p;
    }

    private double[] modifiedHuberProbabilities(double[] dec) {
        double[] p = new double[baseline.length];
        for (int i=0; i < baseline.length; i++) {
            // Scores are clipped to [-1, 1] and mapped linearly onto [0, 1]: dec 0.4 gives 0.7 and
            // dec 3 gives 1.
            p[i] = (0.5 * (1 + Math.min(1, Math.max(-1, dec[i]))));
        }
        if (nClasses==2) {
            // For two classes the first probability is set from the second, so a second score of
            // 0.4 yields {0.3, 0.7} whatever the first score is.
            p[0] = 1 - p[1];
        }
        // Normalize so that the sum of all probabilities is 1
        double norm = 0;
        for (int i=0; i < baseline.length; i++) {
            norm += p[i];
        }
        // Any score at or below -1 maps to 0, so a three-class row with dec {-2, -3, -1.5} sums to
        // 0 and each class becomes 1/3.
        if (norm < 1e-15) {
           // All of the dec are 0 or very small -- atypical but we can recover from it
           // Just use uniform probabilities
           Arrays.fill(p, 1.0 / baseline.length);
        } else {
            for (int i=0; i < baseline.length; i++) {
                p[i] /= norm;
            }
        }
        return p;
    }

    @Override
    public Try<double[]> probabilities(Vector v) {
        if (v.size() != vectorSize) {
            return Try.failure("Vector size and coefficient length do not match.");
        }
        double[] dec = decisionFunction(v).get();
        switch(policy) {
        case ONE_VERSUS_ALL:
            return Try.success(oneVersusAllProbabilities(dec));
        case MULTINOMIAL:
            return Try.success(multinomialProbabilities(dec));
        case MODIFIED_HUBER:
            return Try.success(modifiedHuberProbabilities(dec));
        default:
            // Only reached if a Policy constant is added without a matching case.
            throw new IllegalArgumentException("Policy " + policy + " is unknown.");
        }
    }

    @Override
    public Try<double[]> decisionFunction(Vector v) {
        // Cloning keeps the baseline field unchanged across calls.
        double[] dec = baseline.clone();
        // No size check is made here; callers going through probabilities get it first.
        for (int i : v.activeIndices()) {
            double x = v.get(i);
            for (int k=0; k<baseline.length; k++) {
                dec[k] += coefficients[k][i] * x;
            }
        }
        return Try.success(dec);
    }

    @Override
    public Try<Integer> predict(Vector v) {
        Try<double[]> p = probabilities(v);
        if(p.isError()) return Try.failure(p.getMessage());
        return Try.success(MathUtils.argmax(p.get()));
    }

    @Override
    public int getNumClasses() {
        return nClasses;
    }

	public double[] getBaseline() {
		return baseline;
	}

	public double[][] getCoefficients() {
		return coefficients;
	}

	public Policy getPolicy() {
		return policy;
	}

}
