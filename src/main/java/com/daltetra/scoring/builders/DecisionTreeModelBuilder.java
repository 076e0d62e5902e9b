package com.daltetra.scoring.builders;

import com.daltetra.scoring.models.DecisionTreeModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds a tree model from its exported node and leaf arrays
 */
public class DecisionTreeModelBuilder<T> {

    private final long[] nodeIds;
    private final int[] features;
    private final Double[] thresholds;
    private final String[] missing;
    private final DecisionTreeModel.SplitKind[] splitKinds;
    private final double[][] categorySets;
    private final long[] leafIds;
    private final T[] labels;

    /**
     * The node arrays are parallel and indexed by node position; leafIds and labels are parallel
     * with each other.
     */
    public DecisionTreeModelBuilder(long[] nodeIds, int[] features, Double[] thresholds, String[] missing, String[] splitKinds, double[][] categorySets, long[] leafIds, T[] labels) {
        this.nodeIds = nodeIds;
        this.features = features;
        this.thresholds = thresholds;
        this.missing = missing;
        // Must run after nodeIds is assigned, because parsing sizes its result by nodeIds.length.
        this.splitKinds = parseSplitKinds(splitKinds);
        this.categorySets = categorySets;
        this.leafIds = leafIds;
        this.labels = labels;
    }

    public DecisionTreeModel.Node<T> buildTree(){
        // get the index of each node ID in the input arrays
        final Map<Long, Integer> nodeIdIndex = new HashMap<>();
        for(int i = 0; i< nodeIds.length; ++i){
            nodeIdIndex.put(nodeIds[i], i);
        }

        // start with leaves as initial set of nodes (ordered by id to ease processing)
        final TreeMap<Long, DecisionTreeModel.Node<T>> nodes = new TreeMap<>();
        // A duplicate leaf id overwrites the earlier entry, so the last label wins.
        for(int i = 0; i< leafIds.length; ++i){
            DecisionTreeModel.Node<T> leaf = DecisionTreeModel.Node.leaf(leafIds[i], labels[i]);
            nodes.put(leafIds[i], leaf);
        }

        // Build the tree from the bottom-up and from right to left;
        // A node's parent id is (id - 1) / 2.
        // The root is 0 and any node's left/right child ids are respectively 2*id + 1 and 2 * id + 2.
        while(nodes.size() != 1) {
            // get the node with highest ID to be merged with its brother (that is the right-most one).
            final Map.Entry<Long, DecisionTreeModel.Node<T>> e = nodes.lastEntry();
            // Taking the highest id first means both children are finished subtrees, because
            // descendants always have larger ids than their ancestors.
            final DecisionTreeModel.Node<T> toMerge = e.getValue();
            final long index = e.getKey();
            // Even ids are right children and odd ids are left children, so 6 pairs with 5 and 5
            // pairs with 6.
            final long brotherIndex = (index % 2 == 0) ?  (index - 1) : (index + 1);
            final DecisionTreeModel.Node<T> brother = nodes.get(brotherIndex);
            final DecisionTreeModel.Node<T> left = (index % 2  == 0) ? brother : toMerge;
            final DecisionTreeModel.Node<T> right = (left == brother) ? toMerge :  brother;

            // get the features split at the father node of 'toMerge'
            final long fatherIndex = (index - 1) / 2;
            // Unboxing throws NullPointerException if the parent id is not listed in node_id.
            final int fatherArrayIndex = nodeIdIndex.get(fatherIndex);

            Boolean missingGoesLeft = null;
            // The direction stays null when no missing array is exported; otherwise every split
            // must be "l" or "r".
            if (missing != null && missing.length > 0) {
                if (missing[fatherArrayIndex].equals("l")) {
                    missingGoesLeft = true;
                } else if (missing[fatherArrayIndex].equals("r")) {
                    missingGoesLeft = false;
                } else {
                    throw new RuntimeException("Unknown missing value: " + missing[fatherArrayIndex]);
                }
            }
            final DecisionTreeModel.SplitKind splitKind = splitKinds[fatherArrayIndex];
            final DecisionTreeModel.Node<T> node;
            if (DecisionTreeModel.SplitKind.CATEGORY_SET.equals(splitKind)) {
                double[] categorySet = null;
                // A category-set split without a set passes null to the node.
                if (categorySets != null && categorySets.length > fatherArrayIndex && categorySets[fatherArrayIndex] != null) {
                    // Copied so the node does not share the parsed array.
                    categorySet = Arrays.copyOf(categorySets[fatherArrayIndex], categorySets[fatherArrayIndex].length);
                }
                node = DecisionTreeModel.Node.categorySetNode(fatherIndex, features[fatherArrayIndex], categorySet, left, right, missingGoesLeft);
            } else {
                final Double threshold = (thresholds != null && thresholds.length > fatherArrayIndex) ? thresholds[fatherArrayIndex] : null;
                // Threshold splits always need a value; category-set splits never read thresholds.
                if (threshold == null) {
                    throw new IllegalArgumentException("Missing threshold for threshold split node");
                }
                node = DecisionTreeModel.Node.thresholdNode(fatherIndex, features[fatherArrayIndex], threshold, left, right, missingGoesLeft);
            }

            // replace the two children nodes that have been merged by their father
            nodes.put(fatherIndex, node);
            // The parent id is lower than both children, so the next lastEntry picks another pair.
            nodes.remove(index);
            nodes.remove(brotherIndex);
        }
        // finally return the root of the tree
        return nodes.get(0L);
    }

    private DecisionTreeModel.SplitKind[] parseSplitKinds(String[] splitKinds) {
        final DecisionTreeModel.SplitKind[] parsedSplitKinds = new DecisionTreeModel.SplitKind[nodeIds.length];
        if (splitKinds != null && splitKinds.length != nodeIds.length) {
            throw new IllegalArgumentException("split_kind and node_id must have the same length");
        }
        for (int i = 0; i < nodeIds.length; i++) {
            // A null split_kind array or null entry is read as THRESHOLD.
            final String splitKind = splitKinds == null ? null : splitKinds[i];
            if ("category_set".equals(splitKind)) {
                parsedSplitKinds[i] = DecisionTreeModel.SplitKind.CATEGORY_SET;
            } else if (splitKind == null || "threshold".equals(splitKind)) {
                parsedSplitKinds[i] = DecisionTreeModel.SplitKind.THRESHOLD;
            } else {
                throw new IllegalArgumentException("Unknown split kind: " + splitKind);
            }
        }
        return parsedSplitKinds;
    }
}
