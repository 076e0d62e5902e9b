/*
 * One serializable preprocessing stage that rewrites an observation in place.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.io.Serializable;

public interface Processor extends Serializable {
    void process(RawObservation data);
}
