package com.daltetra.scoring.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * This class manages a list of named parameters parsed from the command-line.
 */
public final class CLIParameters {

    private static final String PARAMETER_PREFIX = "--";

    private final Map<String, String> parameters;

    /**
     * Parse parameter from command-line arguments.
     * Arguments that do not start with '--' are assumed to be values, named after the previous '--'-starting argument.
     *
     * @param args command-line arguments
     */
    public CLIParameters(final String[] args) {
        parameters = parseArguments(args);
    }

    public boolean contains(final String parameterName) {
        return parameters.containsKey(parameterName);
    }

    public int size() {
        return parameters.size();
    }

    public Set<String> getParameterNames() {
        return parameters.keySet();
    }

    /**
     * Returns null for an absent parameter and an empty string for a flag given without a value.
     */
    public String getValue(final String parameterName) {
        return parameters.get(parameterName);
    }

    /**
     * Null when absent; a flag with no value gives an empty string, which Double.parseDouble
     * rejects with NumberFormatException.
     */
    public Double getDoubleValue(final String parameterName) {
        final String value = getValue(parameterName);
        if (value == null) {
            return null;
        }
        return Double.parseDouble(value);
    }

    // Private methods

    private static Map<String, String> parseArguments(final String[] args) {
        if (args == null || args.length == 0) {
            // The returned empty map is immutable, unlike the map built below.
            return Collections.emptyMap();
        }
        final Map<String, String> parsedArgs = new HashMap<String, String>();
        String currentParamKey = null;
        for (final String arg : args) {
            if (arg.startsWith(PARAMETER_PREFIX)) {
                currentParamKey = arg.substring(PARAMETER_PREFIX.length());
                parsedArgs.put(currentParamKey, "");
            } else if (currentParamKey == null) {
                logger.warning("Ignored unnamed parameter: " + arg);
            } else {
                parsedArgs.put(currentParamKey, arg);
                currentParamKey = null;
            }
        }
        return parsedArgs;
    }

    // Private fields

    private static final Logger logger = Logger.getLogger("dku.scoring");

}
