/*
 * Base for serializable calibrators that turn a two-entry model output into calibrated
 * probabilities; the fromProba flag tells the pipeline which model output to feed in.
 */
package com.daltetra.scoring.pipelines;

import java.io.Serializable;

public abstract class AbstractCalibrator implements Serializable {

    private static final long serialVersionUID = 0;

    private final boolean fromProba;

    /**
     * Written by the binary pipeline's constructor, true only for a gradient boosting model that
     * itself expects 32-bit floats.
     */
    public boolean expects32BitFloat;

    protected AbstractCalibrator(boolean fromProba) {
        this.fromProba = fromProba;
    }

    boolean isFromProba() {
        return this.fromProba;
    }

    public abstract double[] getCalibratedProbabilities(double[] x);

}
