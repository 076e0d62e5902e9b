/*
 * Ensemble of classification trees that predicts either by averaging the trees' leaf probability
 * arrays or by a majority vote of each tree's argmax. The constructor used fixes which policy
 * applies. Probabilities are always the averaged arrays whatever the policy, and the class count
 * is read once from the first tree.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.SparseVector;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.util.MathUtils;

import java.util.HashMap;

public class ForestClassifier implements ProbabilisticClassifier {

	private static final long serialVersionUID = 1L;

	private final EnsemblingPolicy policy;
	private final DecisionTreeClassifier[] trees;

	private final int defaultVote;
	private final int numClasses;

	public enum EnsemblingPolicy {AVERAGE, VOTE}

	public ForestClassifier(DecisionTreeClassifier[] trees, int defaultVote) {
		this.policy = EnsemblingPolicy.VOTE;
		this.trees = trees;
		this.defaultVote = defaultVote;
		// An empty sparse vector makes every feature inactive with value 0, so this reads the
		// label length of the leaf it reaches in the first tree. The large size allocates nothing
		// because the vector is map-backed. An empty trees array throws here.
		this.numClasses = trees[0].getTerminalNode(new SparseVector(new HashMap<Integer, Double>(), Integer.MAX_VALUE)).label.length;
	}

	public ForestClassifier(DecisionTreeClassifier[] trees) {
		this.policy = EnsemblingPolicy.AVERAGE;
		this.trees = trees;
		this.defaultVote = -1;
		this.numClasses = trees[0].getTerminalNode(new SparseVector(new HashMap<Integer, Double>(), Integer.MAX_VALUE)).label.length;
	}

	public EnsemblingPolicy getPolicy() { return policy; }
	
	public DecisionTreeClassifier[] getTrees() { return trees; }

	@Override
	public int getNumClasses() { return numClasses; }

	public int getDefaultVote() { return defaultVote; }

	
	/* *********************************************** */
	/* Methods for ensembling 
	/* *********************************************** */

	// Majority voting (each tree votes with a hard prediction)
	private int vote(Vector v) {
		// Counts votes per class; for example, three trees predicting 2, 0 and 2 give [1, 0, 2],
		// which selects class 2.
		double[] votes = new double[numClasses];
		for (int i = 0; i < trees.length; i++) {
			++votes[trees[i].predictUnsafe(v)];
		}
		return MathUtils.argmax(votes);
	}

	@Override
	public Try<Integer> predict(Vector v) {
		switch (policy) {
		case AVERAGE:
			return Try.success(MathUtils.argmax(probasUnsafe(v)));
		case VOTE:
			return Try.success(vote(v));
		default:
			throw new UnsupportedOperationException();
		}
	}

	// Return probabilities of each class, no matter the ensembling policy
	double[] probasUnsafe(Vector v) {
		// Element-wise mean of the leaf arrays; for example, [0.2, 0.8] and [0.6, 0.4] average to
		// [0.4, 0.6].
		double[] p = new double[numClasses];
		for (int i = 0; i < trees.length; i++) {
			double[] p2 = trees[i].getTerminalNode(v).label;
			for (int j = 0; j < p2.length; j++)
				p[j] += p2[j];
		}
		for (int i = 0; i < p.length; i++)
			p[i] /= trees.length;
		return p;
	}

	@Override
	public Try<double[]> probabilities(Vector v) {
		return Try.success(probasUnsafe(v));
	}

	@Override
	public Try<double[]> decisionFunction(Vector v) {
		return Try.failure("No decision function in Random Forest Classifier");
	}

	@Override
	public boolean expectsProcessedFeaturesAsDoubles() {
		return trees[0].expectsProcessedFeaturesAsDoubles();
	}
}
