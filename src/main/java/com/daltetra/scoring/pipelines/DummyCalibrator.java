/*
 * Passes probabilities through untouched, returning the very array it receives.
 */
package com.daltetra.scoring.pipelines;

public class DummyCalibrator extends AbstractCalibrator {

    public DummyCalibrator() {
        super(true);
    }

    @Override
    public double[] getCalibratedProbabilities(double[] probas) {
        return probas;
    }
}
