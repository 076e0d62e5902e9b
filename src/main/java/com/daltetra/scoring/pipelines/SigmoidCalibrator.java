package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.MathUtils;

/***
 * Applies sigmoid calibration to the output of a classification model.
 * For a class with parameters `a` and `b` and input `x`, the calibrated value is:
 *
 *     out = sigmoid(- (a * x + b))
 *
 * For binary classification, only a[0] and b[0] are used, applied to the input of class 1;
 * the probability of class 0 is the complement to 1.
 *
 * For multi-class classification, each class is calibrated with its own parameters and
 * the results are normalised so that they sum to 1.0.
 */
public class SigmoidCalibrator extends AbstractCalibrator {

    private double[] aArray;
    private double[] bArray;

    private int nClasses;

    public SigmoidCalibrator(double[] aArray, double[] bArray, boolean fromProba) {
        super(fromProba);
        if (aArray.length != bArray.length) {
            throw new IllegalArgumentException("a and b arrays have inconsistent lengths (a: " + aArray.length
                    + ", b: " + bArray.length + ")");
        }
        this.aArray = aArray;
        this.bArray = bArray;
        // A single parameter pair still yields two output classes, so binary models may pass one
        // or two pairs.
        this.nClasses = aArray.length > 2 ? aArray.length : 2;
    }


    @Override
    public double[] getCalibratedProbabilities(double[] input) {
        double[] calibratedProbas = new double[nClasses];
        // Binary case reads only input[1] and the first parameter pair; input[0] is ignored.
        if (nClasses == 2) {
            double a = aArray[0];
            double b = bArray[0];
            double x = input[1];
            // In 32-bit mode the operands and the result are rounded to float so the output
            // matches float-based scoring.
            if (expects32BitFloat)
                calibratedProbas[1] = (float) MathUtils.sigmoid(- ((float)a * (float)x + (float)b));
            else
                calibratedProbas[1] = MathUtils.sigmoid(- (a * x + b));
            // Class 0 is the complement, so both probabilities sum to exactly 1.0.
            calibratedProbas[0] = 1.0 - calibratedProbas[1];
        } else {
            // Multi-class classification:
            // the probabilities of the classes are first evaluated independently
            // then normalised to sum to 1.0
            double norm = 0.0;
            // Each sigmoid is in (0, 1), so norm is positive and the division below cannot be by
            // zero.
            for (int classId = 0; classId < nClasses; classId ++) {
                double a = aArray[classId];
                double b = bArray[classId];
                double x = input[classId];

                if (expects32BitFloat)
                    calibratedProbas[classId] = (float) MathUtils.sigmoid(- ((float)a * (float)x + (float)b));
                else
                    calibratedProbas[classId] = MathUtils.sigmoid(- (a * x + b));
                norm += calibratedProbas[classId];
            }
            for (int classId = 0; classId < nClasses; classId ++) {
                // Example: raw values 0.2, 0.6, 0.2 sum to 1.0 and stay unchanged; 0.5, 0.5, 0.5
                // become one third each.
                calibratedProbas[classId] /= norm;
            }
        }
        return calibratedProbas;
    }
}
