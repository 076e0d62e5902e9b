/*
 * Predicts a number as the intercept plus the dot product of the vector's active entries with one
 * coefficient per position, after checking that the vector length matches the coefficient count.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

import java.util.Arrays;

/**
 * Sparse Linear Model: f(x) = x . coefficients + intercept
 */
public class LinearRegression implements Regressor {
    private static final long serialVersionUID = 0L;
    private final double intercept;
    private final double[] coefficients;

    public LinearRegression(double intercept, double[] coefficients) {
        this.intercept = intercept;
        this.coefficients = coefficients;
    }

    public double getIntercept() {
        return intercept;
    }

    public double[] getCoefficients() {
        // Returns a copy so callers cannot change the model's coefficients.
        return Arrays.copyOf(coefficients, coefficients.length);
    }

    @Override
    public Try<Double> predict(Vector v) {
        // Not strictly necessary but will give much better error messages
        if (v.size() != coefficients.length) {
            return Try.failure("Vector length did not match coefficients length");
        }
        double p = intercept;
        // Only active indices are visited, so inactive entries contribute nothing: intercept 1,
        // coefficients {2, 3} and only index 1 active with value 4 give 1 + 12 = 13.
        for (int i : v.activeIndices()) {
            if (i < 0 || i >= coefficients.length)
                return Try.failure("Index out of bounds in coefficients");
            p += coefficients[i] * v.get(i);
        }
        return Try.success(p);
    }
}
