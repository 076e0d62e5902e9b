/*
 * Enumerates five constants, DISCRETE, YEAR, MONTH, DAY and HOUR, with no behaviour attached.
 */
package com.daltetra.scoring.builders;

public enum DimensionType {DISCRETE, YEAR, MONTH, DAY, HOUR}
