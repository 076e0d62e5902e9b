/*
 * Loads override definitions from roverrides.json, resolved against the model's resource URL, and
 * builds an outcome computer for them. It first tries a formula-based computer that it finds and
 * constructs by reflection. If that class or constructor is missing or fails, it parses the same
 * file as exportable params and uses SimpleOverridesOutcomeComputer. The result is null when the
 * file declares no overrides or cannot be read, so callers must handle null. The returned computer
 * has not been initialized; its owner's init must call it.
 */
package com.daltetra.scoring.pipelines.overrides;

import com.daltetra.scoring.builders.Build;
import com.daltetra.scoring.builders.BuildUtils;
import com.daltetra.scoring.models.overrides.MLOverridesParamsBase;
import com.daltetra.scoring.models.overrides.MLOverridesParamsExportable;
import com.daltetra.scoring.util.RawObservation;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class OverridesOutcomeComputerBuilder {

  /**
   * Throwing here also blocks creation through reflection, not just through normal calls.
   */
  private OverridesOutcomeComputerBuilder() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

  public static final String OVERRIDES_FILE = "roverrides.json";

  private static OverridesOutcomeComputer<RawObservation> build(URL mlOverridesParamsUrl, String[] columns) throws IOException {
    try {
      // If this class is not on the classpath, ClassNotFoundException sends control to the simple
      // fallback in the catch block.
      final Class<?> overridesOutcomeComputerClass =
          Class.forName("com.daltetra.dip.analysis.ml.prediction.overrides.FormulaOverridesOutcomeComputer$RawObservationFormulaOutcomeComputer");
      final Class<?> mlOverridesParamsClass =
          Class.forName("com.daltetra.dip.analysis.model.prediction.overrides.MLOverridesParams");
      final Constructor<?> overridesOutcomeComputerConstructor =
          overridesOutcomeComputerClass.getConstructor(mlOverridesParamsClass, String[].class);
      // The file is parsed with the reflectively loaded params class. An IOException from this
      // parse is not caught by the multi-catch below, so it reaches importFromResourcesOrNull.
      final MLOverridesParamsBase<?> mlOverridesParams = (MLOverridesParamsBase<?>) BuildUtils.parseURL(mlOverridesParamsUrl, mlOverridesParamsClass);
      if (!mlOverridesParams.hasOverrides()) {
        return null;
      }
      // The formula computer receives the parsed params and the column names from getAllColumns.
      // If its constructor throws, InvocationTargetException also leads to the fallback.
      return (OverridesOutcomeComputer<RawObservation>) overridesOutcomeComputerConstructor.newInstance(mlOverridesParams, columns);
    } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
      logger.info("OverridesLayerWithFormula not available, falling back to OverridesLayerSimple");
      // The fallback parses the same URL a second time, into the exportable params type. An
      // IOException here also propagates to the caller.
      final MLOverridesParamsExportable mlOverridesParamsExportable = BuildUtils.parseURL(mlOverridesParamsUrl, MLOverridesParamsExportable.class);
      if (!mlOverridesParamsExportable.hasOverrides()) { return null;}
      return new SimpleOverridesOutcomeComputer(mlOverridesParamsExportable);
    }
  }

  /**
   * Builds the column names that formulas can see: the schema columns plus derived columns chosen
   * by model type. For example, schema [age, income] with a probabilistic, threshold-dependent
   * model without intervals gives [age, income, prediction_uncertainty]. Any model that is not
   * threshold-dependent also gets prediction, and models that support prediction intervals add the
   * four interval columns.
   */
  private static String[] getAllColumns(Build.SplitDesc.Schema schema, Build.DssPipelineMeta.ModelType type) {
    List<String> allColumns = schema.columns.stream().map(c -> c.name).collect(Collectors.toList());

    if (type.isProbabilistic) {
      allColumns.add(ProbabilisticClassificationOverridesLayer.UNCERTAINTY_COL);
    }

    if (!type.isThresholdDependent) {
      allColumns.add(ProbabilisticClassificationOverridesLayer.PREDICTION_COL);
    }

    if (type.supportsPredictionIntervals) {
      allColumns.add(RegressionOverridesLayer.PREDICTION_INTERVAL_LOWER_COL);
      allColumns.add(RegressionOverridesLayer.PREDICTION_INTERVAL_UPPER_COL);
      allColumns.add(RegressionOverridesLayer.PREDICTION_INTERVAL_SIZE_COL);
      allColumns.add(RegressionOverridesLayer.PREDICTION_INTERVAL_RELATIVE_SIZE_COL);
    }

    return allColumns.toArray(new String[0]);
  }

  private static final Logger logger = Logger.getLogger("dku.scoring");

  public static OverridesOutcomeComputer<RawObservation> importFromResourcesOrNull(URL resources, Build.SplitDesc.Schema schema, Build.DssPipelineMeta.ModelType type) {
    try {
      // A relative URL resolves against the resources URL. A MalformedURLException is an
      // IOException, so it is caught below as well.
      return build(new URL(resources, OVERRIDES_FILE), getAllColumns(schema, type));
    } catch (IOException e) {
      // Any IOException, including a missing file, is treated as the model having no overrides.
      logger.info("Could not load overrides, assuming they are not available. Cause: " + e.getMessage());
      return null;
    }
  }
}
