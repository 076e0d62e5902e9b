/*
 * Classification pipeline base that binds string class labels to a classifier, and rejects
 * construction when the label count differs from the model's class count.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.models.Classifier;
import com.daltetra.scoring.pipelines.overrides.OverridesLayerBase;

public abstract class AbstractClassificationPipeline<M extends Classifier, Y extends Result<String>>
        extends AbstractPipeline<M, String, Y> implements ClassificationPipeline<Y> {

    private static final long serialVersionUID = 0;

    protected final String[] classes;

    AbstractClassificationPipeline(PreprocessingPipeline preprocessing, M model, String[] classes,
                                   OverridesLayerBase<Y> overridesLayer) {

        super(preprocessing, model, overridesLayer, String.class);

        // Checked after the superclass constructor, so a mismatch fails here. Example: a
        // three-class model with two labels throws IllegalArgumentException.
        if (classes.length != model.getNumClasses()) {
            throw new IllegalArgumentException("Class number mismatch: model required "
                    + model.getNumClasses() + " but " + classes.length + " class labels were provided."
            );
        }

        this.classes = classes;

    }

    @Override
    public String[] getClasses() {
        return classes;
    }

}
