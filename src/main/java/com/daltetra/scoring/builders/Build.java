/*
 * Builds ready-to-score pipelines from a directory of model resources addressed by URL, for
 * regression, non-probabilistic classification, and binary or multiclass probabilistic
 * classification. Each family of builders reads the pipeline metadata, checks that the algorithm
 * supports the requested kind, and loads an optional overrides layer from the training schema. It
 * then builds one pipeline from the root directory, or one per partition under parts/<escaped
 * name>/, wrapped in a partitioned pipeline. Shared static helpers parse JSON resources, import
 * preprocessing stages and adjust XGBoost trees by training version. Pipelines are init()ed before
 * being returned unless the caller passes initialize=false.
 */
package com.daltetra.scoring.builders;

import com.daltetra.scoring.models.Classifier;
import com.daltetra.scoring.models.DecisionTreeModel;
import com.daltetra.scoring.models.DecisionTreeRegressor;
import com.daltetra.scoring.models.Estimator;
import com.daltetra.scoring.models.GradientBoostingClassifier;
import com.daltetra.scoring.models.GradientBoostingRegressor;
import com.daltetra.scoring.models.ProbabilisticClassifier;
import com.daltetra.scoring.models.Regressor;
import com.daltetra.scoring.pipelines.AbstractCalibrator;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipeline;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipelineImpl;
import com.daltetra.scoring.pipelines.Coercion;
import com.daltetra.scoring.pipelines.MulticlassProbabilisticPipeline;
import com.daltetra.scoring.pipelines.MulticlassProbabilisticPipelineImpl;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationPipeline;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationPipelineImpl;
import com.daltetra.scoring.pipelines.Normalization;
import com.daltetra.scoring.pipelines.PartitionedPipeline;
import com.daltetra.scoring.pipelines.PreprocessingPipeline;
import com.daltetra.scoring.pipelines.Processor;
import com.daltetra.scoring.pipelines.RegressionPipeline;
import com.daltetra.scoring.pipelines.RegressionPipelineImpl;
import com.daltetra.scoring.pipelines.overrides.NonProbabilisticClassificationOverridesLayer;
import com.daltetra.scoring.pipelines.overrides.OverridesOutcomeComputer;
import com.daltetra.scoring.pipelines.overrides.OverridesOutcomeComputerBuilder;
import com.daltetra.scoring.pipelines.overrides.ProbabilisticClassificationOverridesLayer;
import com.daltetra.scoring.pipelines.overrides.RegressionOverridesLayer;
import com.daltetra.scoring.pipelines.uncertainty.PredictionIntervalModel;
import com.daltetra.scoring.util.ModelVersioning;
import com.daltetra.scoring.util.RawObservation;
import com.daltetra.scoring.util.StringUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/*
 * Entry points to build instances of the various scoring pipelines from the resources of a model
 */
public class Build {
	/**
	 * Resolved with new URL(resources, ...), so resources must end with a slash for the file to be
	 * looked up inside that directory rather than beside it.
	 */
	public static final String PIPELINE_META_FILE = "dss_pipeline_meta.json";
	
	/**
	 * Metadata deserialized from PIPELINE_META_FILE by pipelineMeta; its public fields are filled
	 * from the parsed JSON.
	 */
	public static class DssPipelineMeta {
		/**
		 * Each constant fixes three capability flags; for example BINARY_PROBABILISTIC is
		 * probabilistic and threshold-dependent, and REGRESSION is the only constant that supports
		 * prediction intervals.
		 */
		public enum ModelType {
			REGRESSION(false, false, true),
			CLASSIFICATION_ONLY(false, false, false),
			BINARY_PROBABILISTIC(true, true, false),
			MULTICLASS_PROBABILISTIC(true, false, false);
			
			public final boolean isProbabilistic;
			public final boolean isThresholdDependent;
			public final boolean supportsPredictionIntervals;
			private ModelType(boolean isProbabilistic, boolean isThresholdDependent, boolean supportsPredictionIntervals) {
				this.isProbabilistic = isProbabilistic;
				this.isThresholdDependent = isThresholdDependent;
				this.supportsPredictionIntervals = supportsPredictionIntervals;
			}
		}
		
		public String trainedWithDSSVersion;
		public String backend;
		/**
		 * Starts as false.
		 */
		public boolean isValid = false;
		
		/**
		 * Passed as-is to OverridesOutcomeComputerBuilder when the overrides layer is built.
		 */
		public ModelType type;
		/**
		 * Null here makes getAlgorithm throw, which stops every four-argument (or five-argument)
		 * builder before any model file is read.
		 */
		public AlgorithmBuilding algorithm_name;
		
		/**
		 * Handed to PreprocessingPipeline as its column list.
		 */
		public String[] columns;
		/**
		 * Class labels given to classification pipelines and probabilistic overrides layers.
		 */
		public String[] classes;
		
		/**
		 * Names of the partitions to load; each name selects a sub-directory or an entry of the
		 * caller's partitionUrls map.
		 */
		public String[] partitions;
		/**
		 * Null means an unpartitioned model; every builder branches on this field, not on
		 * partitions.
		 */
		public String[] partitioning;
		public DimensionType[] partitioningTypes;
	}
	
	/**
	 * Called once for the root and again for each partition URL, because partitions carry their
	 * own metadata file.
	 */
	public static DssPipelineMeta pipelineMeta(URL resources) throws IOException {
		return BuildUtils.parseURL(new URL(resources, PIPELINE_META_FILE), DssPipelineMeta.class);
	}
	
	/**
	 * Turns a missing algorithm name into an IllegalArgumentException that names the metadata
	 * file.
	 */
	private static AlgorithmBuilding getAlgorithm(DssPipelineMeta meta) throws IOException {
		if (meta.algorithm_name == null) {
			throw new IllegalArgumentException("Failed to parse a valid algorithm name from " + PIPELINE_META_FILE);
		}
		
		return meta.algorithm_name;
	}
	
	/**
	 * Subset of the resolved preprocessing params read from rpreprocessing_params.json
	 */
	static class MinifiedResolvedPreprocessingParams {
		/**
		 * One entry of per_feature: the feature's role in training and its preprocessing type.
		 */
		static class FeaturePreprocessingParams {
			public static enum Role {
				INPUT,
				REJECT,
				PROFILING,
				TARGET,
				WEIGHT
			}
			
			public static enum FeatureType {
				NUMERIC,
				CATEGORY,
				TEXT,
				VECTOR
			}
			
			public String name;
			public Role role;
			public FeatureType type;
		}
		
		/**
		 * Keyed by feature name; the map key, not the name field, is used for schema lookups and
		 * in the resulting Coercion and Normalization maps.
		 */
		public Map<String, FeaturePreprocessingParams> per_feature;
		
		/**
		 * Only INPUT features appear in the mapping, with true for NUMERIC and false for CATEGORY,
		 * TEXT or VECTOR. For example, {age: INPUT/NUMERIC, city: INPUT/CATEGORY, label: TARGET}
		 * gives {age=true, city=false}. An INPUT feature with a null type throws
		 * NullPointerException at equals.
		 */
		Coercion buildCoercion() {
			Map<String, Boolean> mapping = new HashMap<String, Boolean>();
			for (Map.Entry<String, FeaturePreprocessingParams> e : per_feature.entrySet()) {
				if (e.getValue().role == FeaturePreprocessingParams.Role.INPUT) {
					mapping.put(e.getKey(), e.getValue().type.equals(FeaturePreprocessingParams.FeatureType.NUMERIC));
				}
			}
			
			return new Coercion(mapping);
		}
		
		/**
		 * Produces actions only for features whose training column has a temporal type; every
		 * other feature gets no entry, so Normalization has nothing to do for it. The MLlib
		 * variants are chosen when the backend string starts with MLLIB.
		 */
		Normalization buildNormalization(SplitDesc.Schema schema, DssPipelineMeta meta) {
			Map<String, Normalization.Action> actions = new HashMap<String, Normalization.Action>();
			boolean isMLlib = meta.backend != null && meta.backend.startsWith("MLLIB");
			// Schema type names treated as temporal; any other column type gets no action.
			Set<String> temporalTypes = new HashSet<String>();
			temporalTypes.add("date");
			temporalTypes.add("dateonly");
			temporalTypes.add("datetimenotz");
			
			for (Map.Entry<String, FeaturePreprocessingParams> e : per_feature.entrySet()) {
				// Linear lookup by feature name in the training schema.
				SplitDesc.Schema.SchemaColumn column = schema.getColumn(e.getKey());
				
				// TARGET, REJECT and WEIGHT features may be absent from the schema; an absent
				// INPUT or PROFILING feature means the parameters and schema disagree, so building
				// fails.
				if (column == null) {
					switch (e.getValue().role) {
						case TARGET:
						case REJECT:
						case WEIGHT: 
							continue;
						default: 
							throw new IllegalArgumentException("Unknown feature " + e.getKey());
					}
				}
				
				// A target that is present in the schema is still skipped, because it never
				// reaches scoring input.
				if (e.getValue().role == FeaturePreprocessingParams.Role.TARGET) {
					continue;
				}
				
				// Example: a NUMERIC feature on a column of type date becomes TO_EPOCH, or
				// TO_MLLIB_EPOCH with an MLlib backend. A CATEGORY feature on the same column
				// becomes TO_STRING or TO_MLLIB_STRING. TEXT and VECTOR features get nothing.
				if (e.getValue().type == FeaturePreprocessingParams.FeatureType.NUMERIC && temporalTypes.contains(column.type)) {
					actions.put(e.getKey(), isMLlib ? Normalization.Action.TO_MLLIB_EPOCH : Normalization.Action.TO_EPOCH);
				} else if (e.getValue().type == FeaturePreprocessingParams.FeatureType.CATEGORY && temporalTypes.contains(column.type)) {
					actions.put(e.getKey(), isMLlib ? Normalization.Action.TO_MLLIB_STRING : Normalization.Action.TO_STRING);
				}
			}
			
			return new Normalization(actions);
		}
	}
	
	/**
	 * The NUMERIC/CATEGORY {@link Coercion} of input features is built by parsing the stored preprocessing parameters.
	 */
	public static Coercion coercion(URL resources) throws IOException {
		// The parameter file is resolved relative to resources and parsed again on each call.
		return BuildUtils.parseURL(new URL(resources, "rpreprocessing_params.json"), MinifiedResolvedPreprocessingParams.class).buildCoercion();
	}
	
	/**
	 * Minimal view of split/split.json holding only column names and types.
	 */
	public static class SplitDesc {
		public static class Schema {
			public static class SchemaColumn {
				public String name, type;
				
				public SchemaColumn(String name, String type) {
					this.name = name;
					this.type = type;
				}
			}
			
			/**
			 * Starts empty, so a schema with no columns makes getColumn return null for every key.
			 */
			public List<SchemaColumn> columns = new ArrayList<SchemaColumn>();
			
			/**
			 * Returns the first column whose name equals key, matching a null key only to a null
			 * name. It returns null when nothing matches, which buildNormalization treats as an
			 * absent column.
			 */
			public SchemaColumn getColumn(String key) {
				for (SchemaColumn column : columns) {
					if (key == null ? column.name == null : key.equals(column.name)) {
						return column;
					}
				}
				
				return null;
			}
		}
		
		/**
		 * Defaults to an empty schema rather than null.
		 */
		public Schema schema = new Schema();
	}
	
	/**
	 * Get the schema of the dataset used during training, read from split/split.json.
	 */
	private static SplitDesc.Schema getSchema(URL resources) throws IOException {
		// Parsed anew on every call; each builder and normalization() read it separately.
		return BuildUtils.parseURL(new URL(resources, "split/split.json"), SplitDesc.class).schema;
	}
	
	/**
	 * Temporal columns are normalized to epoch (numeric features) or string (categorical features), in the MLlib flavour
	 * when the backend is MLlib.
	 */
	public static Normalization normalization(URL resources, DssPipelineMeta meta) throws IOException {
		// Reads the preprocessing parameters and the training schema separately, then combines
		// them with the pipeline metadata.
		return BuildUtils.parseURL(new URL(resources, "rpreprocessing_params.json"), MinifiedResolvedPreprocessingParams.class)
				.buildNormalization(getSchema(resources), meta);
	}
	
	/**
	 * Imports every processor stored under resources and pairs those stages with meta.columns; for
	 * partitions this receives the partition's own URL and metadata.
	 */
	public static PreprocessingPipeline preprocessingPipeline(URL resources, DssPipelineMeta meta) throws IOException {
		List<Processor> stages = Processors.importAllFrom(resources);
		PreprocessingPipeline pipe = new PreprocessingPipeline(meta.columns, stages);
		logger.info("Loaded preprocessing pipeline: ");
		logger.info(pipe.toString());
		return pipe;
	}
	
	/**
	 * Whether the model was trained with version 13400 or later; dev builds and unparseable versions count as recent,
	 * missing versions as old.
	 */
	static boolean isTrainedAfter13400(String version) {
		// Worked cases: "13400" and "15000" give true, "12000" gives false, "" and null give
		// false, and any non-integer such as "1.3" falls to the catch and gives true.
		if ("dev/doesnotmatter".equals(version)) {
			return true;
		} else if (version == null || version.isEmpty()) {
			return false;
		}
		
		try {
			return Integer.parseInt(version) >= 13400;
		} catch (NumberFormatException e) {
			return true;
		}
	}
	
	/**
	 * Only gradient-boosted regressors and classifiers are touched; any other Estimator passes
	 * through unchanged. The regressor holds a flat list of trees, while the classifier holds an
	 * array of tree arrays that is walked in full. Only trees of the XGBOOST variant trained at
	 * version 13400 or later are switched to treat unrecorded values as missing.
	 */
	private static void configureXgboostTrees(Estimator model, String trainedWithDSSVersion) {
		if (model instanceof GradientBoostingRegressor) {
			for (DecisionTreeRegressor tree : ((GradientBoostingRegressor) model).getTrees()) {
				if (tree.variant == DecisionTreeModel.TreeVariant.XGBOOST && isTrainedAfter13400(trainedWithDSSVersion)) {
					tree.setUnrecordedAsMissing();
				}
			}
		} else if (model instanceof GradientBoostingClassifier) {
			for (DecisionTreeRegressor trees[] : ((GradientBoostingClassifier) model).getTrees()) {
				for (DecisionTreeRegressor tree : trees) {
					if (tree.variant == DecisionTreeModel.TreeVariant.XGBOOST && isTrainedAfter13400(trainedWithDSSVersion)) {
						tree.setUnrecordedAsMissing();
					}
				}
			}
		}
	}
	
	/**
	 * The shorter overloads fill in defaults: metadata read from resources, no partition URL map,
	 * and initialize set to true.
	 */
	public static RegressionPipeline regressionPipeline(URL resources) throws IOException {
		return regressionPipeline(resources, pipelineMeta(resources));
	}
	public static RegressionPipeline regressionPipeline(URL resources, DssPipelineMeta meta) throws IOException {
		return regressionPipeline(resources, meta, null, true);
	}
	public static RegressionPipeline regressionPipeline(URL resources, Map<String, URL> partitionUrls) throws IOException {
		return regressionPipeline(resources, partitionUrls, true);
	}
	/**
	 * Metadata is always read from resources in this overload, even when partitionUrls is
	 * supplied.
	 */
	public static RegressionPipeline regressionPipeline(URL resources, Map<String, URL> partitionUrls, boolean initialize) throws IOException {
		return regressionPipeline(resources, pipelineMeta(resources), partitionUrls, initialize);
	}
	/**
	 * Validates the algorithm and builds the shared overrides layer. It then assembles a single
	 * pipeline or a partitioned one, and initializes it on request.
	 */
	public static RegressionPipeline regressionPipeline(URL resources, DssPipelineMeta meta, Map<String, URL> partitionUrls, boolean initialize) throws IOException {
		AlgorithmBuilding algo = getAlgorithm(meta);
		
		if (!algo.supports(AlgorithmBuilding.AlgorithmType.REGRESSION)) {
			throw new IllegalArgumentException("Trying to import a model trained with the " + algo + " algorithm, which does not support regression.");
		}
		
		// Built once from the root resources and schema and shared by every partition pipeline;
		// the layer stays null when no overrides resource is found.
		OverridesOutcomeComputer<RawObservation> outcomeComputer = OverridesOutcomeComputerBuilder.importFromResourcesOrNull(resources, getSchema(resources), meta.type);
		RegressionOverridesLayer overridesLayer = outcomeComputer == null ? null : new RegressionOverridesLayer(outcomeComputer);
		
		RegressionPipeline pipeline;
		if (meta.partitioning == null) {
			PreprocessingPipeline preproc = preprocessingPipeline(resources, meta);
			Regressor model = (Regressor) algo.builder.importFrom(resources, AlgorithmBuilding.AlgorithmType.REGRESSION);
			// The source version is read from the root resources, and configureXgboostTrees is
			// applied to the model.
			configureXgboostTrees(model, ModelVersioning.getSourceDssVersion(resources));
			logger.info("Loaded model: " + model.toString());
			
			// Prediction intervals are loaded only for unpartitioned models; partition pipelines
			// are constructed without them.
			PredictionIntervalModel predictionIntervalModel = PredictionIntervalModel.importFromResourcesOrNull(resources);
			
			pipeline = new RegressionPipelineImpl(preproc, model, overridesLayer, predictionIntervalModel);
		} else {
			Map<String, RegressionPipeline> partitions = new HashMap<String, RegressionPipeline>(meta.partitions.length);
			for (String partition : meta.partitions) {
				// With a map, a partition missing from it gives a null URL, and resolving files
				// against it then fails. Without a map, the default parts/<escaped name>/ keeps
				// its trailing slash so the partition's files resolve inside it.
				URL partUrl = partitionUrls != null ? partitionUrls.get(partition) : new URL(resources, "parts/" + StringUtils.escape(partition) + "/");
				// Each partition reads its own metadata for preprocessing, while the algorithm and
				// type checks above use the root metadata.
				PreprocessingPipeline preproc = preprocessingPipeline(partUrl, pipelineMeta(partUrl));
				Regressor model = (Regressor) algo.builder.importFrom(partUrl, AlgorithmBuilding.AlgorithmType.REGRESSION);
				// The version is taken from the root resources, not the partition URL, so all
				// partitions get the same tree setting.
				configureXgboostTrees(model, ModelVersioning.getSourceDssVersion(resources));
				partitions.put(partition, new RegressionPipelineImpl(preproc, model, overridesLayer));
			}
			logger.info("Loading partitioned pipeline from " + meta.partitions.length + " partitions");
			
			// Partition pipelines are keyed by partition name and combined with the partitioning
			// dimensions and their types.
			pipeline = new PartitionedPipeline.Regression(meta.partitioning, meta.partitioningTypes, partitions);
		}
		
		// With initialize=false the caller must call init() before scoring.
		if (initialize) pipeline.init();
		return pipeline;
	}
	
	public static NonProbabilisticClassificationPipeline nonProbabilisticClassificationPipeline(URL resources) throws IOException {
		return nonProbabilisticClassificationPipeline(resources, pipelineMeta(resources));
	}
	public static NonProbabilisticClassificationPipeline nonProbabilisticClassificationPipeline(URL resources, DssPipelineMeta meta) throws IOException {
		return nonProbabilisticClassificationPipeline(resources, meta, null, true);
	}
	
	public static NonProbabilisticClassificationPipeline nonProbabilisticClassificationPipeline(URL resources, Map<String, URL> partitionUrls) throws IOException {
		return nonProbabilisticClassificationPipeline(resources, partitionUrls, true);
	}
	public static NonProbabilisticClassificationPipeline nonProbabilisticClassificationPipeline(URL resources, Map<String, URL> partitionUrls, boolean initialize) throws IOException {
		return nonProbabilisticClassificationPipeline(resources, pipelineMeta(resources), partitionUrls, initialize);
	}
	public static NonProbabilisticClassificationPipeline nonProbabilisticClassificationPipeline(URL resources, DssPipelineMeta meta, Map<String, URL> partitionUrls, boolean initialize) throws IOException {
		// Same flow as regressionPipeline, except the algorithm must support CLASSIFICATION_ONLY
		// and no prediction intervals are loaded.
		AlgorithmBuilding algo = getAlgorithm(meta);
		
		if (!algo.supports(AlgorithmBuilding.AlgorithmType.CLASSIFICATION_ONLY)) {
			throw new IllegalArgumentException("Trying to import a model trained with the " + algo + " algorithm, which does not support classification.");
		}
		
		OverridesOutcomeComputer<RawObservation> outcomeComputer = OverridesOutcomeComputerBuilder.importFromResourcesOrNull(resources, getSchema(resources), meta.type);
		NonProbabilisticClassificationOverridesLayer overridesLayer = outcomeComputer == null ? null : new NonProbabilisticClassificationOverridesLayer(outcomeComputer);
		
		NonProbabilisticClassificationPipeline pipeline;
		if (meta.partitioning == null) {
			PreprocessingPipeline preproc = preprocessingPipeline(resources, meta);
			Classifier model = (Classifier) algo.builder.importFrom(resources, AlgorithmBuilding.AlgorithmType.CLASSIFICATION_ONLY);
			configureXgboostTrees(model, ModelVersioning.getSourceDssVersion(resources));
			logger.info("Loaded model: " + model.toString());
			
			// Class labels come from the root metadata.
			pipeline = new NonProbabilisticClassificationPipelineImpl(preproc, model, meta.classes, overridesLayer);
		} else {
			Map<String, NonProbabilisticClassificationPipeline> partitions = new HashMap<String, NonProbabilisticClassificationPipeline>(meta.partitions.length);
			for (String partition : meta.partitions) {
				// Partition URLs are resolved as in regressionPipeline, with the same
				// trailing-slash default and null-on-missing-map-entry behavior.
				URL partUrl = partitionUrls != null ? partitionUrls.get(partition) : new URL(resources, "parts/" + StringUtils.escape(partition) + "/");
				PreprocessingPipeline preproc = preprocessingPipeline(partUrl, pipelineMeta(partUrl));
				Classifier model = (Classifier) algo.builder.importFrom(partUrl, AlgorithmBuilding.AlgorithmType.CLASSIFICATION_ONLY);
				configureXgboostTrees(model, ModelVersioning.getSourceDssVersion(resources));
				// Every partition is given the root metadata's classes and the shared overrides
				// layer.
				partitions.put(partition, new NonProbabilisticClassificationPipelineImpl(preproc, model, meta.classes, overridesLayer));
			}
			logger.info("Loading partitioned pipeline from " + meta.partitions.length + " partitions");
			
			pipeline = new PartitionedPipeline.NonProbabilisticClassification(meta.partitioning, meta.partitioningTypes, partitions);
		}
		
		if (initialize) pipeline.init();
		return pipeline;
	}
	
	/**
	 * Only required/read info from user_meta.json
	 */
	private static class BinaryData {
		/**
		 * Threshold read from user_meta.json when the caller supplies none.
		 */
		public double activeClassifierThreshold;
	}
	private static class BinaryPerfData {
		/**
		 * Probability percentiles read from perf.json and passed to the binary pipeline.
		 */
		public double[] probaPercentiles;
	}
	
	/**
	 * If no threshold is provided, it uses user_meta.json.
	 */
	public static BinaryProbabilisticPipeline binaryProbabilisticPipeline(URL resources, Double threshold) throws IOException {
		return binaryProbabilisticPipeline(resources, pipelineMeta(resources), threshold);
	}
	public static BinaryProbabilisticPipeline binaryProbabilisticPipeline(URL resources, DssPipelineMeta meta) throws IOException {
		return binaryProbabilisticPipeline(resources, meta, null);
	}
	public static BinaryProbabilisticPipeline binaryProbabilisticPipeline(URL resources, DssPipelineMeta meta, Double threshold) throws IOException {
		return binaryProbabilisticPipeline(resources, meta, threshold, null, true);
	}
	
	public static BinaryProbabilisticPipeline binaryProbabilisticPipeline(URL resources, Double threshold, Map<String, URL> partitionUrls) throws IOException {
		return binaryProbabilisticPipeline(resources, threshold, partitionUrls, true);
	}
	public static BinaryProbabilisticPipeline binaryProbabilisticPipeline(URL resources, Double threshold, Map<String, URL> partitionUrls, boolean initialize) throws IOException {
		return binaryProbabilisticPipeline(resources, pipelineMeta(resources), threshold, partitionUrls, initialize);
	}
	/**
	 * Requires an algorithm supporting PROBABILISTIC. The overrides layer also receives the root
	 * class labels, and each pipeline gets a threshold, percentiles and a calibrator.
	 */
	public static BinaryProbabilisticPipeline binaryProbabilisticPipeline(URL resources, DssPipelineMeta meta, Double threshold, Map<String, URL> partitionUrls, boolean initialize) throws IOException {
		AlgorithmBuilding algo = getAlgorithm(meta);
		
		if (!algo.supports(AlgorithmBuilding.AlgorithmType.PROBABILISTIC)) {
			throw new IllegalArgumentException("Trying to import a model trained with the " + algo + " algorithm, which does not support binary probabilities.");
		}
		
		OverridesOutcomeComputer<RawObservation> outcomeComputer = OverridesOutcomeComputerBuilder.importFromResourcesOrNull(resources, getSchema(resources), meta.type);
		ProbabilisticClassificationOverridesLayer overridesLayer = outcomeComputer == null ? null : new ProbabilisticClassificationOverridesLayer(outcomeComputer, meta.classes);
		
		BinaryProbabilisticPipeline pipeline;
		if (meta.partitioning == null) {
			// The caller's threshold is used only here; a null threshold falls back to the stored
			// activeClassifierThreshold.
			if (threshold == null) {
				threshold = BuildUtils.parseURL(new URL(resources, "user_meta.json"), BinaryData.class).activeClassifierThreshold;
			}
			PreprocessingPipeline preproc = preprocessingPipeline(resources, meta);
			ProbabilisticClassifier model = (ProbabilisticClassifier) algo.builder.importFrom(resources, AlgorithmBuilding.AlgorithmType.PROBABILISTIC);
			configureXgboostTrees(model, ModelVersioning.getSourceDssVersion(resources));
			logger.info("Loaded model: " + model.toString());
			
			// The calibrator is obtained from the algorithm's builder for these resources.
			AbstractCalibrator calibrator = algo.builder.parseCalibrator(resources);
			
			double[] probaPercentiles = BuildUtils.parseURL(new URL(resources, "perf.json"), BinaryPerfData.class).probaPercentiles;
			
			// A null partition name marks the pipeline as unpartitioned.
			pipeline = new BinaryProbabilisticPipelineImpl(preproc, model, meta.classes, threshold, probaPercentiles, calibrator, null, overridesLayer);
		} else {
			Map<String, BinaryProbabilisticPipeline> partitions = new HashMap<String, BinaryProbabilisticPipeline>(meta.partitions.length);
			for (String partition : meta.partitions) {
				URL partUrl = partitionUrls != null ? partitionUrls.get(partition) : new URL(resources, "parts/" + StringUtils.escape(partition) + "/");
				PreprocessingPipeline preproc = preprocessingPipeline(partUrl, pipelineMeta(partUrl));
				ProbabilisticClassifier model = (ProbabilisticClassifier) algo.builder.importFrom(partUrl, AlgorithmBuilding.AlgorithmType.PROBABILISTIC);
				configureXgboostTrees(model, ModelVersioning.getSourceDssVersion(resources));
				AbstractCalibrator calibrator = algo.builder.parseCalibrator(partUrl);
				
				// In the partitioned branch each partition takes its threshold from its own
				// user_meta.json, and the threshold argument is not consulted.
				double th = BuildUtils.parseURL(new URL(partUrl, "user_meta.json"), BinaryData.class).activeClassifierThreshold;
				
				double[] probaPercentiles = BuildUtils.parseURL(new URL(partUrl, "perf.json"), BinaryPerfData.class).probaPercentiles;
				
				// Unlike the unpartitioned case, the partition name is passed to the pipeline.
				partitions.put(partition, new BinaryProbabilisticPipelineImpl(preproc, model, meta.classes, th, probaPercentiles, calibrator, partition, overridesLayer));
			}
			logger.info("Loading partitioned pipeline from " + meta.partitions.length + " partitions");
			
			pipeline = new PartitionedPipeline.BinaryProbabilistic(meta.partitioning, meta.partitioningTypes, partitions);
		}
		
		if (initialize) pipeline.init();
		return pipeline;
	}
	
	public static MulticlassProbabilisticPipeline multiclassProbabilisticPipeline(URL resources) throws IOException {
		return multiclassProbabilisticPipeline(resources, pipelineMeta(resources));
	}
	public static MulticlassProbabilisticPipeline multiclassProbabilisticPipeline(URL resources, DssPipelineMeta meta) throws IOException {
		return multiclassProbabilisticPipeline(resources, meta, null, true);
	}
	
	public static MulticlassProbabilisticPipeline multiclassProbabilisticPipeline(URL resources, Map<String, URL> partitionUrls) throws IOException {
		return multiclassProbabilisticPipeline(resources, partitionUrls, true);
	}
	public static MulticlassProbabilisticPipeline multiclassProbabilisticPipeline(URL resources, Map<String, URL> partitionUrls, boolean initialize) throws IOException {
		return multiclassProbabilisticPipeline(resources, pipelineMeta(resources), partitionUrls, initialize);
	}
	/**
	 * Mirrors binaryProbabilisticPipeline without a threshold or percentiles; the calibrator and
	 * overrides layer are built the same way.
	 */
	public static MulticlassProbabilisticPipeline multiclassProbabilisticPipeline(URL resources, final DssPipelineMeta meta, Map<String, URL> partitionUrls, boolean initialize) throws IOException {
		AlgorithmBuilding algo = getAlgorithm(meta);
		
		if (!algo.supports(AlgorithmBuilding.AlgorithmType.PROBABILISTIC)) {
			throw new IllegalArgumentException("Trying to import a model trained with the " + algo + " algorithm, which does not support multiclass probabilities.");
		}
		
		OverridesOutcomeComputer<RawObservation> outcomeComputer = OverridesOutcomeComputerBuilder.importFromResourcesOrNull(resources, getSchema(resources), meta.type);
		ProbabilisticClassificationOverridesLayer overridesLayer = outcomeComputer == null ? null : new ProbabilisticClassificationOverridesLayer(outcomeComputer, meta.classes);
		
		MulticlassProbabilisticPipeline pipeline;
		if (meta.partitioning == null) {
			PreprocessingPipeline preproc = preprocessingPipeline(resources, meta);
			ProbabilisticClassifier model = (ProbabilisticClassifier) algo.builder.importFrom(resources, AlgorithmBuilding.AlgorithmType.PROBABILISTIC);
			configureXgboostTrees(model, ModelVersioning.getSourceDssVersion(resources));
			logger.info("Loaded model: " + model.toString());
			
			AbstractCalibrator calibrator = algo.builder.parseCalibrator(resources);
			
			// Root class labels are used, with a null partition name.
			pipeline = new MulticlassProbabilisticPipelineImpl(preproc, model, meta.classes, calibrator, null, overridesLayer);
		} else {
			Map<String, MulticlassProbabilisticPipeline> partitions = new HashMap<String, MulticlassProbabilisticPipeline>(meta.partitions.length);
			for (String partition : meta.partitions) {
				URL partUrl = partitionUrls != null ? partitionUrls.get(partition) : new URL(resources, "parts/" + StringUtils.escape(partition) + "/");
				// Each partition's metadata is kept because its class list is used below.
				DssPipelineMeta partitionMeta = pipelineMeta(partUrl);
				
				PreprocessingPipeline preproc = preprocessingPipeline(partUrl, partitionMeta);
				ProbabilisticClassifier model = (ProbabilisticClassifier) algo.builder.importFrom(partUrl, AlgorithmBuilding.AlgorithmType.PROBABILISTIC);
				configureXgboostTrees(model, ModelVersioning.getSourceDssVersion(resources));
				AbstractCalibrator calibrator = algo.builder.parseCalibrator(partUrl);
				
				// Here each partition pipeline gets the classes from its own metadata, while the
				// shared overrides layer was built with the root metadata's classes.
				partitions.put(partition, new MulticlassProbabilisticPipelineImpl(preproc, model, partitionMeta.classes, calibrator, partition, overridesLayer));
			}
			logger.info("Loading partitioned pipeline from " + meta.partitions.length + " partitions");
			
			pipeline = new PartitionedPipeline.MulticlassProbabilistic(meta.partitioning, meta.partitioningTypes, partitions);
		}
		
		if (initialize) pipeline.init();
		return pipeline;
	}
	
	/**
	 * Shared by all builders in this class. Despite being declared last, it is initialized when
	 * the class loads, before any static method can log.
	 */
	public static final Logger logger = Logger.getLogger("dku.scoring");
}
