/*
 * Scores one raw observation into a multiclass classification result with calibrated per-class
 * probabilities. getPredictionResults runs preprocessing, then the model, then the calibrator,
 * then picks the class with the highest calibrated probability, and finally hands the result to
 * postPredict. The calibrator decides whether it is fed model probabilities or decision-function
 * scores. The constructor writes a 32-bit-float flag onto the calibrator it is given, so that
 * calibrator object is changed for anyone else who holds it.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.models.GradientBoostingClassifier;
import com.daltetra.scoring.models.ProbabilisticClassifier;
import com.daltetra.scoring.pipelines.overrides.OverridesLayerBase;
import com.daltetra.scoring.util.MathUtils;
import com.daltetra.scoring.util.RawObservation;

public class MulticlassProbabilisticPipelineImpl extends AbstractProbabilisticClassificationPipeline implements MulticlassProbabilisticPipeline {
    private static final long serialVersionUID = 0L;

    protected final AbstractCalibrator calibrator;
    protected final String partition;

    public MulticlassProbabilisticPipelineImpl(PreprocessingPipeline preprocessing, ProbabilisticClassifier model, String[] classes, AbstractCalibrator calibrator, String partition, OverridesLayerBase<ClassificationResult> overridesLayer) {
        super(preprocessing, model, classes, overridesLayer);
        this.calibrator = calibrator;
        // The flag is true only when the model is a GradientBoostingClassifier that itself expects
        // 32-bit floats; any other model type sets it to false.
        this.calibrator.expects32BitFloat = model instanceof GradientBoostingClassifier && ((GradientBoostingClassifier)model).expects32BitFloat;
        this.partition = partition;
    }

    /**
     * Returns the calibrated per-class vector, or the first failure message from preprocessing,
     * the model or the length check.
     */
    private Try<double[]> getProbabilities(RawObservation r) {
        Try<Vector> v = preprocessing.process(r);
        if(v.isError()) {
            return Try.failure(v.getMessage());
        }

        double[] X;
        if ( calibrator.isFromProba()) {
            final Try<double[]> probas = model.probabilities(v.get());

            if(probas.isError()) {
                return Try.failure(probas.getMessage());
            }

            X = probas.get();

            // The calibrator and the later class lookup both index by class position, so a vector
            // of the wrong size is rejected here rather than misread.
            if(X.length != classes.length) {
                return Try.failure("Probability vector had length different from number of classes.");
            }
        } else {
            // decision function case
            final Try<double[]> dec = model.decisionFunction(v.get());

            if(dec.isError()) {
                return Try.failure(dec.getMessage());
            }

            X = dec.get();

            // Decision-function output must also have one entry per class, even though the message
            // mentions probabilities.
            if(X.length != classes.length) {
                return Try.failure("Probability vector had length different from number of classes.");
            }
        }

        double[] calibratedProbas = calibrator.getCalibratedProbabilities(X);
        return Try.success(calibratedProbas);
    }

    private int predictFromProba(final double[] probas) {
        return MathUtils.argmax(probas);
    }

    @Override
    public Try<ClassificationResult> getPredictionResults(RawObservation r) {
        checkInitialized();
        // The copy is taken before preprocessing runs on r, so postPredict receives the
        // observation as it was passed in; it may be null.
        RawObservation originObservation = copyRawObservationForPostPredictIfNeededOrNull(r);

        Try<double[]> v = getProbabilities(r);
        if(v.isError()) {
            return Try.failure(v.getMessage());
        }

        final double[] calibratedProbas = v.get();

        // Ties go to whichever index MathUtils.argmax chooses; for example {0.2, 0.5, 0.3} selects
        // index 1.
        int predIndex = predictFromProba(calibratedProbas);
        if (predIndex >= classes.length || predIndex < 0 ){
            return Try.failure("Classification yielded an invalid (null or out of bounds) index.");
        }
        // The result carries the winning label, the whole calibrated vector and the partition name
        // given at construction.
        return postPredict(originObservation, new ClassificationResult(classes[predIndex], calibratedProbas, partition));
    }

}
