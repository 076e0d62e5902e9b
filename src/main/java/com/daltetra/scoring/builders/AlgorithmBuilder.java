/*
 * Reads gzipped JSON model specifications from a base URL and turns them into scoring model
 * objects. Each nested builder parses its file into a plain data holder through
 * BuildUtils.parseGzippedURL and passes the holder's fields to a model constructor. Gson fills
 * these holders by field name, so the field names must match the JSON keys. Tree-based holders
 * hand their parallel node and leaf arrays to DecisionTreeModelBuilder, and forests and boosting
 * models build each tree the same way. The calibrator is parsed separately by parseCalibrator,
 * always from MODEL_FILE.
 */
package com.daltetra.scoring.builders;

import com.daltetra.scoring.builders.AlgorithmBuilding.AlgorithmType;
import com.daltetra.scoring.models.DecisionTreeClassifier;
import com.daltetra.scoring.models.DecisionTreeModel;
import com.daltetra.scoring.models.DecisionTreeRegressor;
import com.daltetra.scoring.models.ForestClassifier;
import com.daltetra.scoring.models.ForestRegressor;
import com.daltetra.scoring.models.GenericMLP;
import com.daltetra.scoring.models.GradientBoostingClassifier;
import com.daltetra.scoring.models.GradientBoostingRegressor;
import com.daltetra.scoring.models.LinearRegression;
import com.daltetra.scoring.models.LogisticRegression;
import com.daltetra.scoring.models.MLPClassifier;
import com.daltetra.scoring.models.MLPRegressor;
import com.daltetra.scoring.pipelines.AbstractCalibrator;
import com.daltetra.scoring.pipelines.DummyCalibrator;
import com.daltetra.scoring.pipelines.IsotonicCalibrator;
import com.daltetra.scoring.pipelines.SigmoidCalibrator;

import java.io.IOException;
import java.net.URL;

public abstract class AlgorithmBuilder<T> {
    /**
     * Default file name: the two-argument importFrom uses it, and parseCalibrator always reads it
     * whatever model file was chosen.
     */
    public static final String MODEL_FILE = "dss_pipeline_model.gz";

    /**
     * Implementations resolve modelFile against resources. Where one builder serves both
     * regression and classification, type picks the data layout and the model class.
     */
    public abstract T importFrom(URL resources, AlgorithmType type, String modelFile) throws IOException;

    public T importFrom(URL resources, AlgorithmType type) throws IOException {
        return importFrom(resources, type, MODEL_FILE);
    }

    /**
     * The model file is resolved relative to resources by java.net.URL rules. For a base ending in
     * "/model/", the file is ".../model/" plus modelFile. Without the trailing slash, the last
     * path segment is replaced. A malformed URL surfaces as an IOException subclass.
     */
    private static <T> T parseModel(URL resources, Class<T> modelClass, String modelFile) throws IOException {
        return BuildUtils.parseGzippedURL(new URL(resources, modelFile), modelClass);
    }

    /** The data structure to parse the calibrator data from json */
    static class CalibratorData {
        /**
         * When the JSON has no calibrator block, this default instance stays in place with a null
         * method, so parseCalibrator returns a DummyCalibrator.
         */
        CalibrationParams calibrator = new CalibrationParams();

        /**
         * Gson matches these constants against the JSON string by name, so the JSON spelling must
         * be exactly SIGMOID or ISOTONIC.
         */
        enum CalibrationMethod {SIGMOID, ISOTONIC}

        class CalibrationParams {
            CalibrationMethod method;
            boolean from_proba;
            // SIGMOID method
            double[] a_array;
            double[] b_array;
            // ISOTONIC method
            double[][] x_array;
            double[][] y_array;
        }
    }

    /** An abstract calibrator: we can build new calibrator later on if needed */
    AbstractCalibrator parseCalibrator(URL resources) throws IOException {
        // Parses the whole model file a second time into a holder that only has a calibrator
        // field; every other key in the JSON is ignored.
        final CalibratorData dat = BuildUtils.parseGzippedURL(new URL(resources, MODEL_FILE), CalibratorData.class);
        if (dat.calibrator != null && dat.calibrator.method != null) {
            final AbstractCalibrator calibrator;
            switch (dat.calibrator.method) {
                case SIGMOID:
                    // The arrays and the from_proba flag are passed on without length or null
                    // checks at this point. The same holds for the isotonic arrays below.
                    calibrator = new SigmoidCalibrator(dat.calibrator.a_array, dat.calibrator.b_array, dat.calibrator.from_proba);
                    break;
                case ISOTONIC:
                    calibrator = new IsotonicCalibrator(dat.calibrator.x_array, dat.calibrator.y_array, dat.calibrator.from_proba);
                    break;
                default:
                    calibrator = new DummyCalibrator();
                    break;
            }
            return calibrator;
        } else {
            // This branch covers both an explicit null calibrator and a block that has no method.
            // In each case the result is a DummyCalibrator.
            return new DummyCalibrator();
        }
    }

    /**
     * Ignores type and always builds a LinearRegression. If a key is absent from the JSON,
     * intercept stays 0.0 and coefficients stays null.
     */
    static class LinearBuilder extends AlgorithmBuilder<LinearRegression> {

        static class LinearRegressionData{
            double intercept;
            double[] coefficients;
        }

        @Override
        public LinearRegression importFrom(URL resources, AlgorithmType type, String modelFile) throws IOException {
            final LinearRegressionData dat = parseModel(resources, LinearRegressionData.class, modelFile);
            return new LinearRegression(dat.intercept, dat.coefficients);
        }
    }

    /**
     * node_id, feature, threshold, missing, split_kind and category_set are parallel arrays
     * indexed per internal node. leaf_id and label are parallel arrays indexed per leaf, with one
     * scalar label for each leaf.
     */
    static private class RegressionTreeData {
        long[] node_id;
        int[] feature;
        Double[] threshold;
        String[] missing;
        String[] split_kind;
        double[][] category_set;
        long[] leaf_id;
        Double[] label;
        boolean xgboost;
        boolean lightgbm;

        /**
         * xgboost takes precedence: with both flags true the variant is XGBOOST. With neither flag
         * set, it is SKLEARN.
         */
        DecisionTreeRegressor buildModel() {
            DecisionTreeModel.TreeVariant variant;
            if (xgboost) {
                variant = DecisionTreeModel.TreeVariant.XGBOOST;
            } else if (lightgbm){
                variant = DecisionTreeModel.TreeVariant.LIGHTGBM;
            } else {
                variant = DecisionTreeModel.TreeVariant.SKLEARN;
            }
            // The builder links nodes using heap-style ids, where the children of node n are 2n+1
            // and 2n+2. It returns the node with id 0 as the root.
            final DecisionTreeModelBuilder<Double> modelBuilder = new DecisionTreeModelBuilder<>(
                    node_id, feature, threshold, missing, split_kind, category_set, leaf_id, label);
            final DecisionTreeModel.Node<Double> treeRoot = modelBuilder.buildTree();
            return new DecisionTreeRegressor(treeRoot, variant);
        }
    }

    /**
     * Same layout as RegressionTreeData, except that each leaf carries a double[] label instead of
     * one Double.
     */
    static class ClassificationTreeData {
        long[] node_id;
        int[] feature;
        Double[] threshold;
        String[] missing;
        String[] split_kind;
        double[][] category_set;
        long[] leaf_id;
        double[][] label;
        boolean xgboost;
        boolean lightgbm;

        DecisionTreeClassifier buildModel() {
            DecisionTreeModel.TreeVariant variant;
            if (xgboost) {
                variant = DecisionTreeModel.TreeVariant.XGBOOST;
            } else if (lightgbm){
                variant = DecisionTreeModel.TreeVariant.LIGHTGBM;
            } else {
                variant = DecisionTreeModel.TreeVariant.SKLEARN;
            }
            final DecisionTreeModelBuilder<double[]> modelBuilder = new DecisionTreeModelBuilder<>(
                    node_id, feature, threshold, missing, split_kind, category_set, leaf_id, label);
            final DecisionTreeModel.Node<double[]> treeRoot = modelBuilder.buildTree();
            return new DecisionTreeClassifier(treeRoot, variant);
        }
    }

    /**
     * Only REGRESSION yields a DecisionTreeRegressor. PROBABILISTIC and CLASSIFICATION_ONLY both
     * yield a DecisionTreeClassifier.
     */
    static class DecisionTreeBuilder extends AlgorithmBuilder<DecisionTreeModel<?>> {

        @Override
        public DecisionTreeModel<?> importFrom(URL resources, AlgorithmType type, String modelFile) throws IOException {
            if (type == AlgorithmType.REGRESSION) {
                final RegressionTreeData data = parseModel(resources, RegressionTreeData.class, modelFile);
                return data.buildModel();
            } else {
                final ClassificationTreeData data = parseModel(resources, ClassificationTreeData.class, modelFile);
                return data.buildModel();
            }
        }
    }

    static class ForestRegressorData {
        RegressionTreeData[] trees;

        /**
         * Builds each tree independently and keeps JSON order, so res[i] is the model built from
         * trees[i].
         */
        DecisionTreeRegressor[] buildTrees() {
            final DecisionTreeRegressor[] res = new DecisionTreeRegressor[trees.length];
            for (int i = 0; i < trees.length; i++) {
                res[i] = trees[i].buildModel();
            }
            return res;
        }
    }

    static class ForestRegressorBuilder extends AlgorithmBuilder<ForestRegressor> {
        @Override
        public ForestRegressor importFrom(URL resources, AlgorithmType type, String modelFile) throws IOException {
            final ForestRegressorData data = parseModel(resources, ForestRegressorData.class, modelFile);
            return new ForestRegressor(data.buildTrees());
        }
    }

    /**
     * Classification counterpart of ForestRegressorData: each entry is a classification tree spec.
     */
    static class ForestClassifierData {
        ClassificationTreeData[] trees;

        public DecisionTreeClassifier[] buildTrees() {
            final DecisionTreeClassifier[] res = new DecisionTreeClassifier[trees.length];
            for (int i = 0; i < trees.length; i++) {
                res[i] = trees[i].buildModel();
            }
            return res;
        }
    }


    static class ForestClassifierBuilder extends AlgorithmBuilder<ForestClassifier> {
        @Override
        public ForestClassifier importFrom(URL resources, AlgorithmType type, String modelFile) throws IOException {
            final ForestClassifierData data = parseModel(resources, ForestClassifierData.class, modelFile);
            return new ForestClassifier(data.buildTrees());
        }
    }

    /**
     * Inherits trees and buildTrees from ForestRegressorData. The two flags stay false when their
     * keys are absent, because Gson only overwrites fields present in the JSON.
     */
    static class GradientBoostingRegressorData extends ForestRegressorData {
        double baseline;
        double shrinkage;
        boolean gamma_regression = false;
        boolean logistic_regression = false;
    }

    static class GradientBoostingRegressorBuilder extends AlgorithmBuilder<GradientBoostingRegressor> {
        @Override
        public GradientBoostingRegressor importFrom(URL resources, AlgorithmType type, String modelFile) throws IOException {
            final GradientBoostingRegressorData data = parseModel(resources, GradientBoostingRegressorData.class, modelFile);
            // Constructor argument order is baseline, shrinkage, trees, then the gamma and
            // logistic flags.
            return new GradientBoostingRegressor(data.baseline, data.shrinkage, data.buildTrees(), data.gamma_regression, data.logistic_regression);
        }
    }

    /**
     * policy is read from its JSON name into the LogisticRegression.Policy enum. The intercept and
     * coefficients arrays go to the constructor unchanged.
     */
    static class LogisticRegressionData {
        LogisticRegression.Policy policy;
        double[] intercept;
        double[][] coefficients;
    }

    static class LogisticRegressionBuilder extends AlgorithmBuilder<LogisticRegression> {

        @Override
        public LogisticRegression importFrom(URL resources, AlgorithmType type, String modelFile) throws IOException {
            final LogisticRegressionData data = parseModel(resources, LogisticRegressionData.class, modelFile);
            return new LogisticRegression(data.policy, data.intercept, data.coefficients);
        }
    }

    static class GradientBoostingClassifierData {
        double[] baseline;
        double shrinkage;
        RegressionTreeData[][] trees;

        DecisionTreeRegressor[][] buildTrees() {
            // The inner dimension is sized from trees[0], so each row is expected to be that long.
            // A longer row throws ArrayIndexOutOfBoundsException, a shorter one leaves trailing
            // nulls, and an empty outer array throws when trees[0] is read.
            final DecisionTreeRegressor[][] res = new DecisionTreeRegressor[trees.length][trees[0].length];
            for (int i = 0; i < trees.length; i++) {
                for (int j = 0; j < trees[i].length; j++) {
                    res[i][j] = trees[i][j].buildModel();
                }
            }
            return res;
        }
    }

    static class GradientBoostingClassifierBuilder extends AlgorithmBuilder<GradientBoostingClassifier> {
        @Override
        public GradientBoostingClassifier importFrom(URL resources, AlgorithmType type, String modelFile) throws IOException {
            final GradientBoostingClassifierData data = parseModel(resources, GradientBoostingClassifierData.class, modelFile);
            // The baseline array and the two-dimensional tree grid pass straight to
            // GradientBoostingClassifier together with the shrinkage.
            return new GradientBoostingClassifier(data.baseline, data.shrinkage, data.buildTrees());
        }
    }

    /**
     * Activation is read by enum name. Biases and weights are passed through unchanged, with one
     * more array dimension for weights than for biases.
     */
    static class MLPData {
        GenericMLP.Activation activation;
        double[][] biases;
        double[][][] weights;
    }

    static class MLPBuilder extends AlgorithmBuilder<GenericMLP> {

        @Override
        public GenericMLP importFrom(URL resources, AlgorithmType type, String modelFile) throws IOException {
            final MLPData data = parseModel(resources, MLPData.class, modelFile);
            // Both MLP kinds share the same data layout; only the model class differs. REGRESSION
            // gives an MLPRegressor, and any other type gives an MLPClassifier.
            if (type == AlgorithmType.REGRESSION) {
                return new MLPRegressor(data.activation, data.biases, data.weights);
            } else {
                return new MLPClassifier(data.activation, data.biases, data.weights);
            }
        }
    }
}
