/*
 * Probabilistic classification base that adds one probability output column per class, after the
 * prediction and override columns, and maps a result's probability array to class labels. Column i
 * reads index i of the result's probabilities, so the probabilities must follow the same class
 * order as the labels.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.models.ProbabilisticClassifier;
import com.daltetra.scoring.pipelines.overrides.OverridesLayerBase;

import java.util.Map;
import java.util.Optional;

public abstract class AbstractProbabilisticClassificationPipeline
        extends AbstractClassificationPipeline<ProbabilisticClassifier, ClassificationResult>
        implements ProbabilisticClassificationPipeline {

    private static final long serialVersionUID = 0;

    AbstractProbabilisticClassificationPipeline(PreprocessingPipeline preprocessing,
                                                ProbabilisticClassifier model, String[] classes, OverridesLayerBase<ClassificationResult> overridesLayer) {
        super(preprocessing, model, classes, overridesLayer);

        // Example: classes ["no","yes"] add the columns "proba_no" and "proba_yes", reading
        // indices 0 and 1.
        for (int i = 0; i < classes.length; i++) {
            columnComputers.add(new ProbabilityColumnComputer(classes, i));
        }
    }

    @Override
    public Map<String, Double> remapProbabilities(ClassificationResult result) {
        return result.remapProbabilities(classes);
    }

    public static class ProbabilityColumnComputer extends AbstractColumnComputer<Double, String, ClassificationResult> {

        public static final String COLUMN_PREFIX = "proba_";

        private final int classIndex;

        public ProbabilityColumnComputer(String[] classes, int classIndex) {
            super(getColumnName(classes, classIndex), Double.class);
            this.classIndex = classIndex;
        }

        public Optional<Double> getOutputValue(ClassificationResult result) {
            // Declined results give no value. Otherwise the probability at this column's class
            // index is read, so the probability array must be at least classIndex+1 long.
            return result.isDeclined() ? Optional.empty()
                    : Optional.of(result.getProbabilities()[classIndex]);
        }

        public Class<Double> getOutputClass() {
            return Double.class;
        }

        public static String getColumnName(String[] classes, int classIndex) {
            // Only the upper bound is checked, so a negative index reaches the array access.
            if (classIndex >= classes.length) {
                throw new IllegalArgumentException("Illegal class index " + classIndex + " for classes length of : " + classes.length);
            }
            return COLUMN_PREFIX + classes[classIndex];
        }
    }
}
