/*
 * Maps each algorithm to one shared builder instance and to the prediction types it can serve. The
 * builders are created once when the enum initializes, so every caller reuses the same instances.
 * supports lets callers check compatibility before importing.
 */
package com.daltetra.scoring.builders;

import java.util.Set;

public enum AlgorithmBuilding {
    LINEAR(new AlgorithmBuilder.LinearBuilder(), Set.of(AlgorithmType.REGRESSION)),
    LOGISTIC(new AlgorithmBuilder.LogisticRegressionBuilder(), Set.of(AlgorithmType.PROBABILISTIC)),
    FOREST_REGRESSOR(new AlgorithmBuilder.ForestRegressorBuilder(), Set.of(AlgorithmType.REGRESSION)),
    FOREST_CLASSIFIER(new AlgorithmBuilder.ForestClassifierBuilder(), Set.of(AlgorithmType.PROBABILISTIC)),
    GRADIENT_BOOSTING_REGRESSOR(new AlgorithmBuilder.GradientBoostingRegressorBuilder(), Set.of(AlgorithmType.REGRESSION)),
    GRADIENT_BOOSTING_CLASSIFIER(new AlgorithmBuilder.GradientBoostingClassifierBuilder(), Set.of(AlgorithmType.PROBABILISTIC)),
    DECISION_TREE(new AlgorithmBuilder.DecisionTreeBuilder(), Set.of(AlgorithmType.REGRESSION, AlgorithmType.PROBABILISTIC)),
    MULTI_LAYER_PERCEPTRON(new AlgorithmBuilder.MLPBuilder(), Set.of(AlgorithmType.REGRESSION, AlgorithmType.PROBABILISTIC));

    /**
     * The type is a wildcard, so callers must cast the importFrom result to the expected model
     * class.
     */
    public final AlgorithmBuilder<?> builder;
    private final Set<AlgorithmType> supportedTypes;

    AlgorithmBuilding(AlgorithmBuilder<?> builder, Set<AlgorithmType> supportedTypes) {
        this.builder = builder;
        this.supportedTypes = supportedTypes;
    }

    /**
     * CLASSIFICATION_ONLY is accepted by any algorithm that supports PROBABILISTIC. For example,
     * LOGISTIC recurses once with PROBABILISTIC and returns true, while LINEAR finds neither type
     * in its set and returns false.
     */
    public boolean supports(AlgorithmType type) {
        if (type != AlgorithmType.CLASSIFICATION_ONLY)
            return supportedTypes.contains(type);
        else
            return supportedTypes.contains(AlgorithmType.CLASSIFICATION_ONLY) || this.supports(AlgorithmType.PROBABILISTIC);
    }

    public enum AlgorithmType {
        REGRESSION, PROBABILISTIC, CLASSIFICATION_ONLY
    }

}
