/*
 * Predicts a number by summing the outputs of all boosted trees, scaling the sum by the shrinkage
 * and combining it with a baseline. The XGBOOST tree variant selects float arithmetic throughout.
 * The gamma flag makes the combination multiplicative, and the logistic flag, checked only on the
 * float path, maps the scaled sum through a sigmoid.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.util.MathUtils;

public class GradientBoostingRegressor implements Regressor {
    private static final long serialVersionUID = 0L;

    private final double baseline;
    private final double shrinkage;
    private final DecisionTreeRegressor[] trees;
    /**
     * Cached tree count used by both summing loops.
     */
    private final int size;
    private final boolean gammaRegression, logisticRegression;
    private final boolean expectsSinglePrecisionOperations;

    public GradientBoostingRegressor(double baseline, double shrinkage, DecisionTreeRegressor[] trees, boolean gammaRegression, boolean logisticRegression) {
        this.baseline = baseline;
        this.shrinkage = shrinkage;
        this.trees = trees;
        this.size = trees.length;
        this.gammaRegression = gammaRegression;
        this.logisticRegression = logisticRegression;
        this.expectsSinglePrecisionOperations = trees[0].variant.equals(DecisionTreeModel.TreeVariant.XGBOOST);
    }

    public double getBaseline() {
        return baseline;
    }

    public double getShrinkage() {
        return shrinkage;
    }

    public DecisionTreeRegressor[] getTrees() {
        return trees;
    }

    @Override
    public Try<Double> predict(Vector v) {
        if (expectsSinglePrecisionOperations) {
            float p=0;
            for (int i=0;i<size;i++) {
                p+=(float)trees[i].predictUnsafe(v);
            }
            // Gamma output is baseline times exp(shrinkage * sum): baseline 2, shrinkage 0.5 and a
            // tree sum of 2 give 2 * e ≈ 5.44. Gamma is checked first, so it wins if both flags
            // are set.
            if(gammaRegression) return Try.success((double)(((float)baseline)*(float)Math.exp((float)shrinkage*p)));
            // The logistic case does not add the baseline; only the scaled tree sum goes into the
            // sigmoid.
            if(logisticRegression) return Try.success((double)MathUtils.sigmoid32((float)shrinkage*p));
            return Try.success((double)((float)baseline+(float)shrinkage*p));
        } else {
            double p=0;
            for (int i=0;i<size;i++) {
                p+=trees[i].predictUnsafe(v);
            }
            if(gammaRegression) return Try.success(baseline*Math.exp(shrinkage*p));
            return Try.success(baseline+shrinkage*p);
        }
    }

    @Override
    public boolean expectsProcessedFeaturesAsDoubles() {
        return trees[0].expectsProcessedFeaturesAsDoubles(); // hack
    }
}
