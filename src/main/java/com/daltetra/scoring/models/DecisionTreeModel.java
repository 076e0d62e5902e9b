/*
 * Binary decision tree that is evaluated by walking from the root to a leaf, choosing a child at
 * each inner node from one feature of the input vector. Nodes are immutable and are validated once
 * at construction. The TreeVariant sets how threshold comparisons are made (strict or not, float
 * or double precision) and which side a matching category goes to. Missing feature values follow a
 * node's missingGoesLeft when it is set, and setUnrecordedAsMissing extends that rule to features
 * absent from the vector at threshold splits.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.linalg.Vector;

import java.io.Serializable;
import java.util.Arrays;

public class DecisionTreeModel<T> implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * Category sets up to this size are searched linearly; larger sets use binary search on the
     * sorted copy.
     */
    private static final int LINEAR_SCAN_CATEGORY_SET_SIZE = 64;

    private final Node<T> root;
    public final TreeVariant variant;

    /**
     * When true, a feature absent from the vector takes the node's missing direction at threshold
     * splits instead of being read as 0.
     */
    private boolean treatUnrecordedAsMissing = false;


    public DecisionTreeModel(Node<T> root, TreeVariant variant) {
        if (!validateNode(root)) {
            throw new IllegalArgumentException("Nodes for decision tree model are incorrectly specified, tree is not binary or labels missing.");
        }
        this.root = root;
        this.variant = variant;
    }

    public void setUnrecordedAsMissing() {
        this.treatUnrecordedAsMissing = true;
    }

    public Node<T> getRoot() {
        return root;
    }

    /**
     * Recursively requires every leaf to have a label and every inner node to have both children.
     * Threshold splits also need a non-null, non-NaN threshold, and category splits need a
     * category set. The recursion depth equals the tree depth.
     */
    private static <T> boolean validateNode(Node<T> node) {
        if (node.isLeaf) {
            return node.label != null;
        } else {
            if (node.leftSon == null || node.rightSon == null) {
                return false;
            } else {

                if (SplitKind.THRESHOLD.equals(node.splitKind) && (node.threshold == null || Double.isNaN(node.threshold))) {
                    return false;
                }


                if (SplitKind.CATEGORY_SET.equals(node.splitKind) && node.categorySet == null) {
                    return false;
                } else {
                    return validateNode(node.leftSon) && validateNode(node.rightSon);
                }
            }
        }
    }

    /**
     * Loops down from the root until it reaches a leaf. Validation guarantees that each inner node
     * has both children, so the walk always ends at a leaf.
     */
    Node<T> getTerminalNode(Vector v) {
        Node<T> current = root;
        while (!current.isLeaf) {
            if (goesLeft(current, v)) current = current.leftSon;
            else current = current.rightSon;
        }
        return current;
    }

    private boolean goesLeft(Node<T> node, Vector v) {
        Vector.TreeFeatureValue treeFeatureValue = v.getTreeFeatureValue(node.variable);
        double variable = treeFeatureValue.value();
        // A value flagged missing is routed by the default direction before any split test when
        // one is set. Without one, a NaN value fails every threshold comparison below and goes
        // right.
        if (treeFeatureValue.missing() && node.missingGoesLeft != null) return node.missingGoesLeft;

        if (SplitKind.CATEGORY_SET.equals(node.splitKind)) {
            // A category value of -1 is also routed by the missing direction when one is set.
            if (variable == -1 && node.missingGoesLeft != null) {
                return node.missingGoesLeft;
            }

            boolean hasCategory = node.containsCategory(variable);

            if (variant == TreeVariant.LIGHTGBM) {
                // LightGBM -> Category set values are the ones that go left
                return hasCategory;
            } else {
                // Other variants -> Category set values are the ones that go right
                return !hasCategory;
            }
        }

        // threshold split
        double threshold = node.threshold;
        // Unrecorded features reach this point with value 0. They take the missing direction only
        // if setUnrecordedAsMissing was called and the node has one; otherwise 0 is compared with
        // the threshold.
        if (!treeFeatureValue.active() && node.missingGoesLeft != null && treatUnrecordedAsMissing) return node.missingGoesLeft;

        // Casting to float changes results near the threshold. With threshold 0.1, value 0.1 and
        // strict mode, 0.1 < (float) 0.1 is true because (float) 0.1 is about 0.10000000149, while
        // 0.1 < 0.1 is false.
        if (variant.expectsStrictComparison) {
            if (variant.expectsProcessedFeatureAsDouble) {
                if (variant.expectsThresholdAsDouble)
                    return variable < threshold;
                else
                    return variable < (float) threshold;
            } else {
                if (variant.expectsThresholdAsDouble) {
                    // Feature value as float, compared with the threshold as double
                    return (float) variable < threshold;
                } else
                    return (float) variable < (float) threshold;
            }
        } else {
            if (variant.expectsProcessedFeatureAsDouble) {
                if (variant.expectsThresholdAsDouble)
                    return variable <= threshold;
                else
                    return variable <= (float) threshold;
            } else {
                if (variant.expectsThresholdAsDouble) {
                    // Feature value as float, compared with the threshold as double
                    return (float) variable <= threshold;
                } else
                    return (float) variable <= (float) threshold;
            }
        }

    }

    public static class Node<T> implements Serializable {

        private static final long serialVersionUID = 0;

        public final boolean isLeaf;
        public final T label; // null if not leaf node
        public final int variable; // (-1 if leaf)
        public final Double threshold; // (null if leaf or categorical)
        public final Node<T> leftSon, rightSon; // null if leaf node
        public final Boolean missingGoesLeft; // null means no default behaviour
        public final long id;
        public final SplitKind splitKind;
        public final double[] categorySet; // not null if split is categorical

        private Node(long id, int variable, Double threshold, Node<T> leftSon,
                     Node<T> rightSon, Boolean missingGoesLeft, boolean isLeaf,
                     T label, SplitKind splitKind, double[] categorySet) {
            this.id = id;
            this.variable = variable;
            this.threshold = threshold;
            this.leftSon = leftSon;
            this.rightSon = rightSon;
            this.missingGoesLeft = missingGoesLeft;
            this.isLeaf = isLeaf;
            this.label = label;
            this.splitKind = splitKind;
            // The category set is copied, which leaves the caller's array untouched, and then
            // sorted, as binarySearch in containsCategory requires.
            if (categorySet == null) {
                this.categorySet = null;
            } else {
                this.categorySet = Arrays.copyOf(categorySet, categorySet.length);
                Arrays.sort(this.categorySet);
            }
        }


        public static <T> Node<T> leaf(long leafId, T label) {
            // Leaves carry variable -1 and SplitKind.THRESHOLD, but traversal stops at leaves, so
            // their split fields are never read.
            return new Node<T>(leafId, -1, null, null, null, null, true, label, SplitKind.THRESHOLD, null);
        }

        public static <T> Node<T> thresholdNode(
                long nodeId,
                int feature, double threshold, Node<T> leftSon, Node<T> rightSon, Boolean missingGoesLeft) {
            return new Node<>(nodeId, feature, threshold, leftSon, rightSon, missingGoesLeft, false, null, SplitKind.THRESHOLD, null);
        }


        public static <T> Node<T> thresholdNode(
                long nodeId,
                int feature, double threshold, Node<T> leftSon, Node<T> rightSon) {
            return thresholdNode(nodeId, feature, threshold, leftSon, rightSon, null);
        }

        public static <T> Node<T> categorySetNode(
                long nodeId,
                int feature, double[] categorySet, Node<T> leftSon, Node<T> rightSon, Boolean missingGoesLeft) {
            return new Node<>(
                    nodeId,
                    feature,
                    null,
                    leftSon,
                    rightSon,
                    missingGoesLeft,
                    false,
                    null,
                    SplitKind.CATEGORY_SET,
                    categorySet);
        }

        boolean containsCategory(double variable) {
            if (categorySet.length <= LINEAR_SCAN_CATEGORY_SET_SIZE) {
                for (double v : categorySet) {
                    // Uses exact double equality, so a NaN value never matches in the linear scan.
                    if (v == variable) return true;
                }
                return false;
            } else {
                return (Arrays.binarySearch(categorySet, variable) >= 0);
            }
        }

    }


    public enum SplitKind {
        THRESHOLD,
        CATEGORY_SET
    }

    public enum TreeVariant {
        /**
         * Flags in order are feature as double, threshold as double, and strict comparison. For
         * example, XGBOOST compares a float feature with a float threshold using <.
         */
        SKLEARN(false, true, false),
        XGBOOST(false, false, true),
        LIGHTGBM(true, true, false);

        public final boolean expectsProcessedFeatureAsDouble;
        public final boolean expectsThresholdAsDouble;
        public final boolean expectsStrictComparison;

        TreeVariant(boolean expectsProcessedFeatureAsDouble,
                    boolean expectsThresholdAsDouble,
                    boolean expectsStrictComparison) {
            this.expectsProcessedFeatureAsDouble = expectsProcessedFeatureAsDouble;
            this.expectsThresholdAsDouble = expectsThresholdAsDouble;
            this.expectsStrictComparison = expectsStrictComparison;
        }
    }
}
