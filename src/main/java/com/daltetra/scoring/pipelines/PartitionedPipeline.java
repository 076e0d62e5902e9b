/*
 * Routes each observation to one of several child pipelines, chosen by a partition name built from
 * the observation's own values. The name joins one value per partitioning dimension with '|'. A
 * discrete dimension contributes its raw string. A time dimension contributes a year-first string
 * cut to the dimension's precision, read from an epoch number, an epoch string or an ISO UTC date.
 * Prediction, computed column values and the classification helpers all delegate to the chosen
 * child; this pipeline has no model or preprocessing of its own. Children are initialized with
 * this pipeline, and lookups by name check that initialization first.
 */
package com.daltetra.scoring.pipelines;

import javax.annotation.Nullable;
import org.apache.commons.lang3.tuple.Pair;
import com.daltetra.scoring.Try;
import com.daltetra.scoring.builders.DimensionType;
import com.daltetra.scoring.models.Classifier;
import com.daltetra.scoring.models.ProbabilisticClassifier;
import com.daltetra.scoring.models.Regressor;
import com.daltetra.scoring.util.DateUtils;
import com.daltetra.scoring.util.RawObservation;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * P is the child pipeline type, M the model type named by the inherited API, PT the prediction
 * type and Y the result type; the nested subclasses fix these for regression and for each kind of
 * classification.
 */
public abstract class PartitionedPipeline<P extends Pipeline<PT, Y>, M, PT, Y extends Result<PT>> extends AbstractPipeline<M, PT, Y> {
    /**
     * Dimension names in the order their values appear in the partition name; the constructor
     * rejects an empty array.
     */
    protected final String[] partitioning;
    /**
     * One type per dimension at the same index: DISCRETE keeps the value as text, and any other
     * type formats it as time.
     */
    protected final DimensionType[] partitioningTypes;
    /**
     * Child pipelines keyed by partition name, which must match exactly the strings produced by
     * getPartition.
     */
    protected final Map<String, P> partitions;

    protected PartitionedPipeline(String[] partitioning, DimensionType[] partitioningTypes, Map<String, P> partitions, Class<PT> predictionColumnType) {
        // No preprocessing, model or overrides layer is passed up. Work that needs them goes to a
        // child, and getModel and getPreprocessing throw instead.
        super(null, null, null, predictionColumnType);
        this.partitioning = partitioning;
        this.partitions = partitions;
        if (partitioning.length == 0)
            throw new IllegalArgumentException("Empty partitioning");
        if (partitions.isEmpty())
            throw new IllegalArgumentException("Partitioned pipeline with no partitions");
        // A null types array means every dimension is discrete; the default is built with the
        // right length, so the check below then passes.
        if (null == partitioningTypes) {
            partitioningTypes = new DimensionType[this.partitioning.length];
            for (int i = 0; i < this.partitioning.length; ++i)
                partitioningTypes[i] = DimensionType.DISCRETE;
        }
        if (partitioningTypes.length != this.partitioning.length)
            throw new IllegalArgumentException("Different length of partitioning dimensions and types");
        this.partitioningTypes = partitioningTypes;
    }

    /**
     * Initializes every child before running the inherited init for this pipeline itself.
     */
    @Override
    public void init() {
        // Init children
        if (partitions != null)
            for (Pipeline<PT, Y> p : partitions.values())
                p.init();
        // And us
        super.init();
    }

    /**
     * There is no single model here; a child's model is reached through getPipeline.
     */
    @Override
    public M getModel() {
        throw new UnsupportedOperationException("Trying to fetch unpartitioned model of partitioned pipeline");
    }

    @Override
    public PreprocessingPipeline getPreprocessing() {
        throw new UnsupportedOperationException("Trying to fetch unpartitioned perprocessing of partitioned pipeline");
    }

    public String[] getPartitioning() {
        return partitioning;
    }

    /**
     * Checks initialization, then looks up a child by exact partition name; an unknown name yields
     * a failure, not an exception or null.
     */
    public Try<P> getPipeline(String partition) {
        checkInitialized();
        if (! partitions.containsKey(partition))
            return Try.failure("Couldn't find model partition: " + partition);
        return Try.success(partitions.get(partition));
    }

    /**
     * Builds the partition name from the observation and resolves it; a failure from either step
     * comes back with its message.
     */
    public Try<P> getPipeline(RawObservation o) {
        Try<String> partition = getPartition(o);
        if (partition.isError())
            return Try.failure(partition.getMessage());
        return getPipeline(partition.get());
    }

    /**
     * Example: dimensions region (DISCRETE) and ts (MONTH), with region "north" and ts an epoch
     * number, give "north|" followed by the four-digit year, '-' and the two-digit UTC month.
     * Fails as soon as the observation lacks any dimension.
     */
    public Try<String> getPartition(RawObservation o) {
        if (partitioning == null)
            return Try.success(null);
        // Build partition name from partition values
        StringBuilder sb = new StringBuilder();
        boolean separate = false; // Don't separate first item from non existing item
        for (int curPartitioning = 0; curPartitioning < this.partitioning.length; ++curPartitioning) {
            final String dimension = this.partitioning[curPartitioning];
            final DimensionType dimensionType = this.partitioningTypes[curPartitioning];
            // Fetch dimension
            if (! o.contains(dimension))
                return Try.failure("Can't get model partition without missing dimension: " + dimension);
            // Update built partition
            if (separate) sb.append('|');
            else separate = true;
            String dimensionValue;
            if (DimensionType.DISCRETE == dimensionType) {
                logger.fine("Handling dimension " + dimension + " as discrete");
                dimensionValue = o.getAsString(dimension);
            }
            else {
                logger.fine("Handling dimension " + dimension + " as time based");
                // Every non-discrete type is treated as a time unit; only YEAR, MONTH, DAY and
                // HOUR are handled further down.
                dimensionValue = getTimeDimensionValue(o, dimension, dimensionType);
            }
            logger.fine("Appending value " + dimensionValue + " to partition name for dimension " + dimension);
            sb.append(dimensionValue);
        }
        return Try.success(sb.toString());
    }

    /**
     * Fails with the routing message when no child matches; otherwise returns the child's own
     * result, including a failure.
     */
    @Override
    public Try<Y> getPredictionResults(RawObservation o) {
        Try<P> p = getPipeline(o);
        if (p.isError())
            return Try.failure(p.getMessage());
        return p.get().getPredictionResults(o);
    }

    /**
     * A Number is truncated to a long epoch in milliseconds, and a String is parsed further. Any
     * other value, null included, throws rather than failing through Try, so callers of
     * getPartition see an exception.
     */
    private String getTimeDimensionValue(RawObservation o, String dimension, DimensionType dimensionType) {
        final Object dimensionObjValue = o.get(dimension); // Number or String
        logger.fine("Analyzing time dimension " + dimension + " with value " + dimensionObjValue);
        String dimensionValue = null;
        if (dimensionObjValue instanceof String) {
            dimensionValue = getTimeDimensionValueFromString((String) dimensionObjValue, dimensionType);
        }
        else if (dimensionObjValue instanceof Number) {
            dimensionValue = getTimeDimensionValueFromTimeStamp(((Number) dimensionObjValue).longValue(), dimensionType);
        }
        else {
            throw new UnsupportedOperationException("Unknown dimension value type for " + dimension + " / " + dimensionType + ": " + (dimensionObjValue == null ? "null" : dimensionObjValue.getClass().getName()));
        }
        return dimensionValue;
    }

    /**
     * Builds the name in UTC by falling through the switch: HOUR writes "-HH", DAY prepends "-dd",
     * MONTH prepends "-MM", YEAR adds nothing, and the year is prepended last. So DAY yields
     * year-MM-dd and HOUR yields year-MM-dd-HH.
     */
    private String getTimeDimensionValueFromTimeStamp(long value, DimensionType dt) {
        String dimensionValue = "";
        Date date = new Date(value);
        Calendar cal = DateUtils.getUTCCalendar();
        cal.setTime(date);
        switch(dt) {
            case HOUR:
                dimensionValue = String.format("-%02d", cal.get(Calendar.HOUR_OF_DAY));
            case DAY:
                dimensionValue = String.format("-%02d", cal.get(Calendar.DAY_OF_MONTH)) + dimensionValue;
            case MONTH:
                // Calendar months count from zero, so one is added to get 01 to 12.
                dimensionValue = String.format("-%02d", 1 + cal.get(Calendar.MONTH)) + dimensionValue;
            case YEAR:
                break;
            default:
                // Reached by any time type other than the four handled above.
                throw new UnsupportedOperationException("Unhandled dimension type " + dt.name());
        }
        // The year is padded to at least two digits, so four-digit years print unchanged.
        dimensionValue = String.format("%02d", cal.get(Calendar.YEAR)) + dimensionValue;
        logger.fine("Generated dimension value " + dimensionValue + " from epoch " + value);
        return dimensionValue;
    }

    /**
     * Tries, in order: a four-digit year kept verbatim for YEAR, an epoch in milliseconds, then an
     * ISO UTC date with microseconds. Text matching none of these becomes the partition value
     * unchanged.
     */
    private String getTimeDimensionValueFromString(String value, DimensionType dt) {
        if (dt == DimensionType.YEAR && Pattern.matches("^\\d{4}$", value))
            return value;
        try {
            long epoch = Long.parseLong(value);
            logger.fine("Matched " + value + " as long / timestamp");
            return getTimeDimensionValueFromTimeStamp(epoch, dt);
        } catch (NumberFormatException nfe) {
            try {
                long epoch = DateUtils.parseISOUTCWithMicroseconds(value);
                logger.fine("Matched " + value + " as ISO UTC");
                return getTimeDimensionValueFromTimeStamp(epoch, dt);
            } catch (ParseException pe) {
                // Not an epoch nor a date, so return the dimension value as is
                logger.fine("Not an epoch nor a date ; returning as is");
                return value;
            }
        }
    }

    /**
     * Column types come from whichever partition the map's iteration yields first, so they are
     * correct only where every partition computes the same columns.
     */
    @Override
    public List<Pair<String, Class<Object>>> getComputedColumnsTypes(@Nullable List<String> columnsWhitelist) {
        if (!partitions.isEmpty()) {
            final Map.Entry<String, P> firstPartitionEntry = partitions.entrySet().stream().findFirst().get();
            logger.info("Arbitrary using the pipeline of partition '" + firstPartitionEntry.getKey() + "' to retrieve computed output column names");
            return firstPartitionEntry.getValue().getComputedColumnsTypes(columnsWhitelist);
        } else {
            throw new IllegalStateException("Partitioned pipeline with no partitions");
        }
    }

    /**
     * Routes the observation as getPredictionResults does, but an unmatched partition throws
     * IllegalArgumentException instead of returning a failure.
     */
    @Override
    public List<Pair<String, Optional<Object>>> getComputedColumnsValues(RawObservation observation, Y result, @Nullable List<String> columnsWhitelist) {
        final Try<P> p = getPipeline(observation);
        if (p.isError())
            throw new IllegalArgumentException(p.getMessage());
        else
            return p.get().getComputedColumnsValues(observation, result, columnsWhitelist);
    }

    /**
     * Shared by every partitioned pipeline; partition building logs at FINE level.
     */
    public static final Logger logger = Logger.getLogger("dku.scoring");

    // Regression ----------------------
    public static class Regression extends PartitionedPipeline<RegressionPipeline, Regressor, Double, RegressionResult> implements RegressionPipeline {
        public Regression(String[] partitioning, DimensionType[] partitioningTypes, Map<String, RegressionPipeline> partitions) {
            super(partitioning, partitioningTypes, partitions, Double.class);
        }
    }

    // Classification ----------------------
    abstract static class Classification<P extends ClassificationPipeline<Y>, M extends Classifier, Y extends Result<String>>
            extends PartitionedPipeline<P, M, String, Y>
            implements ClassificationPipeline<Y> {
        protected Classification(String[] partitioning, DimensionType[] partitioningTypes, Map<String, P> partitions) {
            super(partitioning, partitioningTypes, partitions, String.class);
        }

        /**
         * Classes are read from the first child the map yields, the same way as column types.
         */
        @Override
        public String[] getClasses() { return partitions.values().iterator().next().getClasses(); }

        /**
         * Routes by the partition name stored in the result rather than recomputing it from an
         * observation; a missing or unknown name throws.
         */
        protected P getPipeline(ClassificationResult result) {
            if (result.getPartition() == null)
                throw new IllegalArgumentException("No partition specified");
            Try<P> p = getPipeline(result.getPartition());
            if (p.isError())
                throw new IllegalArgumentException(p.getMessage());
            return p.get();
        }
    }

    // Non-probabilistic ------------------------------------------

    public static class NonProbabilisticClassification extends Classification<NonProbabilisticClassificationPipeline, Classifier, NonProbabilisticClassificationResult> implements NonProbabilisticClassificationPipeline {
        public NonProbabilisticClassification(String[] partitioning, DimensionType[] partitioningTypes, Map<String, NonProbabilisticClassificationPipeline> partitions) {
            super(partitioning, partitioningTypes, partitions);
        }
    }

    // Multiclass probabilistic ------------------------------------------
    
    public static class MulticlassProbabilistic extends Classification<MulticlassProbabilisticPipeline, ProbabilisticClassifier, ClassificationResult> implements MulticlassProbabilisticPipeline {
        public MulticlassProbabilistic(String[] partitioning, DimensionType[] partitioningTypes, Map<String, MulticlassProbabilisticPipeline> partitions) {
            super(partitioning, partitioningTypes, partitions);
        }
        @Override
        public Map<String, Double> remapProbabilities(ClassificationResult result) { return getPipeline(result).remapProbabilities(result); }
    }

    // Binaryclass probabilistic ------------------------------------------
    
    public static class BinaryProbabilistic extends Classification<BinaryProbabilisticPipeline, ProbabilisticClassifier, ClassificationResult> implements BinaryProbabilisticPipeline {
        public BinaryProbabilistic(String[] partitioning, DimensionType[] partitioningTypes, Map<String, BinaryProbabilisticPipeline> partitions) {
            super(partitioning, partitioningTypes, partitions);
        }

        /**
         * No single threshold exists at this level; percentiles and probability remapping go to
         * the partition named in the result.
         */
        @Override
        public double getThreshold() { throw new UnsupportedOperationException("Unpartitioned operation on partitioned pipeline"); }
        @Override
        public Try<Short> getProbaPercentile(ClassificationResult result) { return getPipeline(result).getProbaPercentile(result); }
        @Override
        public Map<String, Double> remapProbabilities(ClassificationResult result) { return getPipeline(result).remapProbabilities(result); }
    }
}
