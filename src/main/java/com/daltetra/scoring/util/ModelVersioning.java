/*
 * Reads the trained-with version string from version_info.json beside the resources URL, falling
 * back to "0" with a warning when reading fails.
 */
package com.daltetra.scoring.util;

import com.daltetra.scoring.builders.BuildUtils;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Logger;

/**
 * Reads the version of DSS a model was trained with.
 */
public class ModelVersioning {
    public static class ModelTrainVersionInfo {
        public String trainedWithDSSConfVersion;
    }

    public static String getSourceDssVersion(URL resources) {
        try {
            // The file name resolves relative to resources, so a base URL without a trailing slash
            // replaces its last path segment.
            ModelTrainVersionInfo mtvi = BuildUtils.parseURL(new URL(resources, "version_info.json"), ModelTrainVersionInfo.class);
            return mtvi.trainedWithDSSConfVersion;
        } catch (IOException e) {
            logger.warning("Failed to read version_info.json from " + resources + " , defaulting to version 0");
            return "0";
        }
    }
    public static final Logger logger = Logger.getLogger("dku.scoring");
}
