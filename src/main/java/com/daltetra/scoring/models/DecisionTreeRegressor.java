/*
 * Single regression tree whose leaves hold Double values; a prediction is the label of the leaf
 * reached by the input.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

public class DecisionTreeRegressor extends DecisionTreeModel<Double> implements Regressor {

	private static final long serialVersionUID = 0L;

	public DecisionTreeRegressor(Node<Double> nodes, TreeVariant variant) {
		super(nodes, variant);
	}

	/**
	 * Unwrapped form that ForestRegressor uses to sum tree outputs.
	 */
	double predictUnsafe(Vector v) {
		return getTerminalNode(v).label;
	}

	@Override
	public Try<Double> predict(Vector v) {
		return Try.success(getTerminalNode(v).label);
	}

	@Override
	public boolean expectsProcessedFeaturesAsDoubles() {
		return variant.expectsProcessedFeatureAsDouble;
	}
}
