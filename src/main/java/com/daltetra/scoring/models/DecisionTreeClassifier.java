/*
 * Single classification tree whose leaves hold per-class probability arrays. A prediction is the
 * argmax of the reached leaf's array, and probabilities returns a copy of that array.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.util.MathUtils;

import java.util.Arrays;

public class DecisionTreeClassifier extends DecisionTreeModel<double[]> implements ProbabilisticClassifier {

    private static final long serialVersionUID = 0L;

    public DecisionTreeClassifier(Node<double[]> nodes, TreeVariant variant) {
        super(nodes, variant);
    }

    /**
     * Cached lazily, where 0 means not yet computed; volatile makes a computed value visible to
     * other threads.
     */
    private volatile int numClasses = 0;

    @Override
    public int getNumClasses() {
        // Follows left children down to the leftmost leaf and takes that leaf's label length as
        // the class count.
        if (numClasses <= 0) {
            Node<double[]> current = getRoot();
            while (!current.isLeaf) current = current.leftSon;
            numClasses = current.label.length;
        }
        return numClasses;
    }

    @Override
    public boolean expectsProcessedFeaturesAsDoubles() {
        return variant.expectsProcessedFeatureAsDouble;
    }

    @Override
    public Try<Integer> predict(Vector v) {
        return Try.success(predictUnsafe(v));
    }

    int predictUnsafe(Vector v) {
        return MathUtils.argmax(probasUnsafe(v));
    }

    double[] probasUnsafe(Vector v) {
        double[] label = getTerminalNode(v).label;
        // Copied so that callers cannot alter the leaf's stored array.
        return Arrays.copyOf(label, label.length);
    }

    @Override
    public Try<double[]> probabilities(Vector v) {
        return Try.success(probasUnsafe(v));
    }

    @Override
    public Try<double[]> decisionFunction(Vector v) {
        return Try.failure("No decision function in Decision Tree Classifier");
    }
}
