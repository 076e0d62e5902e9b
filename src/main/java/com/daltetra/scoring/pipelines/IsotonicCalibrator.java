/*
 * Maps raw scores to calibrated probabilities through per-class piecewise-linear curves whose
 * breakpoints are the rows xArray[k] and yArray[k]. With two classes, only curve 0 is used: it is
 * applied to input[1], and class 0 gets the complement. With more classes, each score passes
 * through its own curve, is clipped to [0, 1], and the results are normalised to sum to 1.
 */
package com.daltetra.scoring.pipelines;

import java.util.Arrays;

public class IsotonicCalibrator extends AbstractCalibrator {
    private double[][] xArray, yArray;
    private int nClasses;

    public IsotonicCalibrator(double[][] xArray, double[][] yArray, boolean fromProba) {
        super(fromProba);
        // The check compares only the number of rows and the length of the first row, and it needs
        // at least one row in each array.
        if( ( xArray.length != yArray.length ) || ( xArray[0].length != yArray[0].length) ){
            throw new IllegalArgumentException("x and y arrays don't have a consistent shapes (" + "x: " + xArray.length + " " + xArray[0].length + ", " + "y: "+ yArray.length + " " + yArray[0].length  + ")");
        }

        this.xArray = xArray;
        this.yArray = yArray;
        // More than two curve rows means one class per row; otherwise the calibrator works in
        // binary mode with 2 classes.
        this.nClasses = xArray.length > 2 ?  yArray.length: 2;
    }

    @Override
    public double[] getCalibratedProbabilities(double[] input){
        double[] calibratedProbas = new double[nClasses];
        double norm = 0;

        if (nClasses==2) {
            double x;
            double p;

            // Deal with binary case
            x = input[1];
            p = interpolate1D(x, xArray[0], yArray[0]);
            // Clips to [0, 1]; for example, 1.07 becomes 1 and -0.02 becomes 0.
            calibratedProbas[1] = p >= 0 ? p <=1 ? p : 1 : 0 ;
            calibratedProbas[0] = 1 - calibratedProbas[1];
        }
        else {
            for (int k = 0; k< nClasses; k++){
                double x = input[k];
                double p = interpolate1D(x, xArray[k], yArray[k]);
                calibratedProbas[k] = p >= 0 ? p <=1 ? p : 1 : 0 ;
                norm += calibratedProbas[k];
            }
            // normalize
            for (int k = 0; k < nClasses; k++)  {
                // For example, clipped values 0.3, 0.6 and 0.3 sum to 1.2 and become 0.25, 0.5 and
                // 0.25. If every clipped value is 0, 0/0 gives NaN for each class.
                calibratedProbas[k] /= norm;
            }
        }
        
        return calibratedProbas;
    }

    // Generic helper: piecewise linear interpolation, clamped to the first and last values
    private double interpolate1D(double x, double[] xs, double[] ys) {

        // xs must be sorted ascending for binarySearch, and an exact hit returns its y directly.
        // For example, with xs {0, 0.5, 1}, ys {0.1, 0.4, 0.9} and x 0.75, the insertion point is
        // 2, the slope is 1.0, and the result is 0.4 + 0.25 = 0.65.
        int iSearch = Arrays.binarySearch(xs, x);
        if (iSearch >= 0) { return ys[iSearch]; }
        // -(insertion point) - 1 => insertion point = -iSearch - 1
        int iHigh = -iSearch - 1;
        // Points below the first or above the last breakpoint take the end values rather than
        // extrapolating.
        if ( iHigh >= xs.length ) { return ys[xs.length-1]; }
        else if (iHigh == 0){ return ys[0]; }
        int iLow = iHigh - 1;
        double slope = (ys[iHigh] - ys[iLow]) / (xs[iHigh] - xs[iLow]);

        return ys[iLow] + slope * (x - xs[iLow]);
    }
}
