/*
 * Model contract that returns classification results inside a Try and exposes the class count and
 * labels.
 */
package com.daltetra.scoring;

import java.util.Collection;

public interface ClassificationModel extends Model<ClassificationResult> {
    @Override
    Try<ClassificationResult> predict(Observation observation);

    int getNumClasses();
    Collection<String> getClassLabels();
}
