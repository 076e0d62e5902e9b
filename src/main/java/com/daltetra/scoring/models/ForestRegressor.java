/*
 * Regressor that predicts the arithmetic mean of its regression trees' outputs.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

public class ForestRegressor implements Regressor {

	private static final long serialVersionUID = 0L;

	private final DecisionTreeRegressor[] trees;

	private final int size;

	public ForestRegressor(DecisionTreeRegressor[] trees) {
		this.trees = trees;
		this.size = trees.length;
	}

	public DecisionTreeRegressor[] getTrees() {
		return trees;
	}

	@Override
	public Try<Double> predict(Vector v) {
		double p = 0;
		// Sums the outputs, then divides by the tree count. For example, 1.0, 2.0 and 6.0 give
		// 3.0; with no trees the result is 0/0, which is NaN.
		for(int i = 0; i < size; i++) p += trees[i].predictUnsafe(v);
		return Try.success(p / size);
	}

	@Override
	public boolean expectsProcessedFeaturesAsDoubles() {
		return trees[0].expectsProcessedFeaturesAsDoubles();
	}
}
