/*
 * Binary classifier pipeline: it preprocesses an observation, asks the model for either class
 * probabilities or a decision function, calibrates the result to two probabilities, and predicts
 * class 1 when the calibrated class-1 probability exceeds the threshold. The calibrator's
 * fromProba flag picks which model output is used. Results then pass through postPredict for
 * overrides. A stored sorted percentile table turns the class-1 probability into a short rank,
 * which is also published as an output column after those of the superclasses.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.models.DecisionTreeModel;
import com.daltetra.scoring.models.GradientBoostingClassifier;
import com.daltetra.scoring.models.ProbabilisticClassifier;
import com.daltetra.scoring.pipelines.overrides.OverridesLayerBase;
import com.daltetra.scoring.util.RawObservation;

import java.util.Arrays;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementing inherently binary classification, ie. probability of class 1.
 */
public class BinaryProbabilisticPipelineImpl extends AbstractProbabilisticClassificationPipeline implements
        BinaryProbabilisticPipeline {

    private static final long serialVersionUID = 0;

    private final double threshold;
    private final AbstractCalibrator calibrator;
    private final String partition;
    private final double[] probaPercentiles;
    /**
     * Threshold values below this margin, or above one minus it, are clipped. Example: 0 becomes
     * 0.0000005 and 1 becomes 0.9999995.
     */
    private static final double COMPAT_THRESHOLD_EPS = 0.0000005;

    public BinaryProbabilisticPipelineImpl(PreprocessingPipeline preprocessing,
                                           ProbabilisticClassifier model,
                                           String[] classes,
                                           double threshold,
                                           double[] probaPercentiles,
                                           AbstractCalibrator calibrator,
                                           String partition,
                                           OverridesLayerBase<ClassificationResult> overridesLayer) {

        super(preprocessing, model, classes, overridesLayer);
        this.calibrator = calibrator;
        // This sets a field on the calibrator instance that was passed in, and that runs before
        // the class-count checks below.
        this.calibrator.expects32BitFloat = (model instanceof GradientBoostingClassifier) &&
                ((GradientBoostingClassifier) model).expects32BitFloat;
        this.partition = partition;

        if (classes.length != 2) {
            throw new IllegalArgumentException("Failed to build binary probabilistic pipeline, found "
                    + classes.length + " class names instead of 2."
            );
        }

        if (model.getNumClasses() != 2) {
            throw new IllegalArgumentException("Failed to build binary probabilistic pipeline, model required "
                    + classes.length + " classes instead of 2."
            );
        }

        // For XGBoost trees with an isotonic calibrator, a threshold at or beyond 0 or 1
        // is clipped to stay strictly inside (0, 1).

        boolean clipThreshold = false;
        // Clipping applies only when the threshold is near 0 or 1, the calibrator is isotonic, the
        // model is gradient boosting, and its first tree reports the XGBOOST variant.
        if ((threshold < COMPAT_THRESHOLD_EPS || threshold > 1 - COMPAT_THRESHOLD_EPS) && calibrator instanceof IsotonicCalibrator && model instanceof GradientBoostingClassifier) {
            // If the tree lookup throws, for example because the model has no trees, a warning is
            // logged and the threshold is kept unclipped.
            try {
                clipThreshold = ((GradientBoostingClassifier) model).getTrees()[0][0].variant == DecisionTreeModel.TreeVariant.XGBOOST;
            } catch (Exception e) {
                logger.log(Level.WARNING, "Could not check first node of GBT model", e);
            }
        }
        if (clipThreshold) {
            this.threshold = threshold < COMPAT_THRESHOLD_EPS ? COMPAT_THRESHOLD_EPS : 1 - COMPAT_THRESHOLD_EPS;
        } else {
            this.threshold = threshold;
        }

        this.probaPercentiles = probaPercentiles;

        columnComputers.add(new ProbaPercentileComputer());

    }

    public double getThreshold() {
        return threshold;
    }

    private String predictFromProba(double d) {
        // The comparison is strict. Example: threshold 0.5 with a probability of exactly 0.5
        // predicts classes[0].
        return d > threshold ? classes[1] : classes[0];
    }

    /**
     * Each failure, whether in preprocessing, in the model, or a non-two-entry output, is returned
     * as a failure message instead of throwing.
     */
    protected Try<double[]> probabilityNotCalibrated(RawObservation r) {

        Try<Vector> v = preprocessing.process(r);

        if (v.isError()) {
            return Try.failure(v.getMessage());
        }

        Try<double[]> probas = getModel().probabilities(v.get());
        if (probas.isError()) {
            return Try.failure(probas.getMessage());
        }

        double[] p = probas.get();

        if (p.length != 2) {
            return Try.failure("Had " + p.length + " classes instead of 2");
        }

        return Try.success(p);

    }

    protected Try<Double> decisionFunctionNotCalibrated(RawObservation r) {

        Try<Vector> v = preprocessing.process(r);

        if (v.isError()) {
            return Try.failure(v.getMessage());
        }

        Try<double[]> dec = getModel().decisionFunction(v.get());

        if (dec.isError()) {
            return Try.failure(dec.getMessage());
        }

        double[] d = dec.get();

        if (d.length != 2) {
            return Try.failure("Had " + d.length + " classes instead of 2");
        }

        // Only the class-1 entry is kept; getPredictionResults then puts it back into a two-entry
        // array, with 0 in the first entry, for the calibrator.
        return Try.success(d[1]);

    }


    /**
     * When the calibrator does not work from probabilities, the class 1 decision function
     * is passed to it as the second entry, the first one being 0.
     */
    @Override
    public Try<ClassificationResult> getPredictionResults(RawObservation r) {
        checkInitialized();
        // The copy is taken before preprocessing changes r, and it is null when there are no
        // overrides.
        RawObservation originObservation = copyRawObservationForPostPredictIfNeededOrNull(r);
        if (calibrator.isFromProba()) {
            Try<double[]> probas = probabilityNotCalibrated(r);
            if (probas.isError()) {
                return Try.failure(probas.getMessage());
            } else {
                double[] p = probas.get();
                // Both probabilities come from the calibrator. Only calibratedProbas[1] drives the
                // predicted label, and the whole array is stored in the result.
                double[] calibratedProbas = calibrator.getCalibratedProbabilities(p);
                return postPredict(originObservation,
                        new ClassificationResult(predictFromProba(calibratedProbas[1]), calibratedProbas, partition));
            }
        } else {
            Try<Double> dec = decisionFunctionNotCalibrated(r);
            if (dec.isError()) {
                return Try.failure(dec.getMessage());
            } else {
                double d = dec.get();
                double[] calibratedProbas = calibrator.getCalibratedProbabilities(new double[]{0, d});
                return postPredict(originObservation,
                        new ClassificationResult(predictFromProba(calibratedProbas[1]), calibratedProbas, partition));
            }
        }

    }

    public Try<Short> getProbaPercentile(ClassificationResult rawResult) {
        // Without a percentile table, the computer below emits no value.
        if (probaPercentiles == null || probaPercentiles.length == 0) {
            return Try.failure("No proba percentiles for this model");
        }
        double p = rawResult.getProbabilities()[1];
        // The table must be sorted in ascending order for the binary search to hold.
        int i = Arrays.binarySearch(probaPercentiles, p);
        // Example with table [0.1,0.2,0.3]: p=0.2 is found at 1, the loop moves i to 2, and the
        // extra step gives 3. p=0.25 is not found, so binarySearch returns -3, giving 3. p=0.05
        // gives 1.
        if (i >= 0) {
            // Exact match: move past every score equal to p.
            while (i < probaPercentiles.length && probaPercentiles[i] <= p) {
                i++;
            }
            i++;    // go one step further, working with size
        } else {
            i = -i; // binarySearch returns -(insertion point) - 1
        }
        return Try.success((short) i);
    }

    private static final Logger logger = Logger.getLogger("dku.scoring");

    /**
     * Non-static inner class, so it reads this pipeline's percentile table through
     * getProbaPercentile.
     */
    public class ProbaPercentileComputer extends AbstractColumnComputer<Short, String, ClassificationResult> {

        public static final String COLUMN_NAME = "proba_percentile";

        public ProbaPercentileComputer() {
            super(COLUMN_NAME, Short.class);
        }

        @Override
        public Optional<Short> getOutputValue(ClassificationResult result) {
            if (result.isDeclined()) {
                return Optional.empty();
            }

            final Try<Short> probaPercentile = getProbaPercentile(result);
            return probaPercentile.isSuccess() ?
                    Optional.of(probaPercentile.get())
                    : Optional.empty();
        }
    }

}
