/*
 * Holds processors used for feature selection at scoring time. Drop leaves the observation as it
 * is. PCA projects the input features onto principal components, written as
 * "principal_component:j", and its sparse flag picks one of two paths. In the dense path, features
 * are centred by shift and each component is divided by its explained standard deviation when
 * those arrays are given. The sparse path sums only the features present in the observation. The
 * private constructor keeps the outer class from being instantiated.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.util.HashMap;
import java.util.Map;

public class FeatureSelection {

    private FeatureSelection() {}

    public static class Drop implements Processor {
        private static final long serialVersionUID = 1L;

        /**
         * Does nothing to the observation.
         */
        @Override
        public void process(RawObservation data) {}
    }

    public static class PCA implements Processor {
        private static final long serialVersionUID = 1L;

        private final boolean sparse;
        /**
         * Has one row per input feature and one column per component, so rot[i][j] is the weight
         * of feature i in component j. The component count is read from rot[0].length.
         */
        private final double[][] rot;
        private final double[] explainedStandardDeviations;
        private final double[] shift;
        private final String[] inputFeatures;
        // used in sparse version 
        private final Map<String, Integer> inputFeaturesMapping;

        /**
         * Variances are turned into standard deviations once here, so the dense path divides by
         * the square root; a variance of 4 divides its component by 2. A null array turns that
         * scaling off, and inputFeatures must not be null.
         */
        public PCA(boolean sparse, double[][] rot, double[] explainedVariance, double[] shift, String[] inputFeatures) {
            this.sparse = sparse;
            this.rot = rot;
            if (explainedVariance != null) {
                explainedStandardDeviations = new double[explainedVariance.length];
                for (int i = 0; i < explainedStandardDeviations.length; i++) {
                    explainedStandardDeviations[i] = Math.sqrt(explainedVariance[i]);
                }
            } else {
                explainedStandardDeviations = null;
            }
            this.shift = shift;
            this.inputFeatures = inputFeatures;
            this.inputFeaturesMapping = new HashMap<String, Integer>();
            for (int i = 0; i < inputFeatures.length; i++) {
                // If a feature name repeats, the later index wins in the mapping.
                inputFeaturesMapping.put(inputFeatures[i], i);
            }
        }

        public static String name(int i) {
            return "principal_component:" + i;
        }

        private void processSparse(RawObservation data) {
            // Only keys present in the observation are visited, so absent features add nothing.
            // The result is the plain weighted sum, and the work grows with components times
            // observation keys.
            for (int j = 0; j < rot[0].length; j++) {
                double d = 0.0;
                for (String s: data.keys()) {
                    Integer i = inputFeaturesMapping.get(s);
                    if (i != null) {
                        // the feature is one of the input features
                        d += data.getAsDouble(s) * rot[i][j];
                    }
                }
                data.put(name(j), d);
            }
        }

        public void processDense(RawObservation data) {
            // A missing feature counts as 0.0 before the shift is subtracted, so with shift 3 it
            // enters the projection as -3.
            double[] v = new double[inputFeatures.length];
            for (int i = 0; i < inputFeatures.length; ++i) {
                Double d = data.getAsDouble(inputFeatures[i]);
                v[i] = d == null ? 0.0 : d;
                if (shift != null) {
                    v[i] -= shift[i];
                }
            }
            // Component j is the dot product of the centred vector with column j of rot.
            for (int j = 0; j < rot[0].length; ++j) {
                double d = 0;
                for (int i = 0; i < v.length; ++i) {
                    d += v[i] * rot[i][j];
                }
                if (explainedStandardDeviations != null) {
                    d /= explainedStandardDeviations[j];
                }
                data.put(name(j), d);
            }
        }

        @Override
        public void process(RawObservation data) {
            if (sparse) {
                processSparse(data);
            } else {
                processDense(data);
            }
        }
    }
}
