package com.daltetra.scoring;

/**
 * A Model is able to transform an observation into a prediction
 */
public interface Model<T> {
    /**
     * Errors come back as a failed Try instead of a thrown exception.
     */
    Try<? extends T> predict(Observation observation);
    Observation.Builder observationBuilder();
}
