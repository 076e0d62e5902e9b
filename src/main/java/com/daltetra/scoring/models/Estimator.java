/*
 * Marker for models, saying by default that they expect processed features as doubles.
 */
package com.daltetra.scoring.models;

public interface Estimator {
    default boolean expectsProcessedFeaturesAsDoubles() {
        return true;
    }
}
