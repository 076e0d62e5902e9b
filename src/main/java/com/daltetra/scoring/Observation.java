package com.daltetra.scoring;

import com.daltetra.scoring.builders.ObservationBuilder;

import java.io.Serializable;
import java.util.Map;

/**
 * An observation to be predicted
 */
public interface Observation extends Serializable {

    /**
     * @return true if this observation contains an error, most likely because something went wrong during construction.
     */
    boolean hasError();

    /**
     * @return the error message if any error occurred
     */
    String getErrorMessage();

    /**
     * Collects features one at a time or in bulk, then freezes them with build.
     */
    interface Builder {

        /** Add a feature to the observation */
        Builder with(String fieldName, String value);

        /** Add a feature to the observation */
        Builder with(String fieldName, Number value);

        /** Add a feature to the observation */
        Builder withAll(Map<String, String> data);

        /** Build an immutable Observation */
        Observation build();
    }

    /**
     * Abstract only to block instantiation; it holds static factories.
     */
    abstract class Utils {
        public static Builder rawBuilder() {
            // A new builder on every call, so separate observations never share one builder.
            return new ObservationBuilder.RawBuilder();
        }
    }
}
