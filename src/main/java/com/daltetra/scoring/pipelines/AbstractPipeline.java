/*
 * Shared skeleton of a scoring pipeline: a preprocessing stage, a model, an optional overrides
 * layer, and an ordered list of column computers. init must run before postPredict, which throws
 * IllegalStateException otherwise. Subclasses produce a raw result and then pass it through
 * postPredict, which applies overrides only when a layer exists. The column computers turn a
 * result into named output columns; both the type and value listings walk that one list in order,
 * so column names and values line up.
 */
package com.daltetra.scoring.pipelines;

import javax.annotation.Nullable;
import org.apache.commons.lang3.tuple.Pair;
import com.daltetra.scoring.Try;
import com.daltetra.scoring.pipelines.overrides.OverridesLayerBase;
import com.daltetra.scoring.util.RawObservation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

abstract public class AbstractPipeline<M, PT, Y extends Result<PT>> implements Serializable, Pipeline<PT, Y> {

    private static final long serialVersionUID = 0;

    protected final PreprocessingPipeline preprocessing;

    protected final M model;

    protected final OverridesLayerBase<Y> overridesLayer;

    /**
     * Set only by init and checked by checkInitialized.
     */
    boolean initialized = false;

    /**
     * Order is fixed by construction: prediction first, then override when a layer exists, then
     * whatever subclass constructors append. The type and value listings keep this order.
     */
    protected final List<ColumnComputer<?, PT, Y>> columnComputers = new ArrayList<>();

    public AbstractPipeline(PreprocessingPipeline preprocessing, M model, OverridesLayerBase<Y> overridesLayer,
                            Class<PT> predictionColumnType) {
        this.preprocessing = preprocessing;
        this.model = model;
        this.overridesLayer = overridesLayer;
        this.columnComputers.add(new PredictionComputer<>(predictionColumnType));
        // The override column exists only when there is a layer, which keeps the column list
        // consistent with hasOverrides.
        if (overridesLayer != null) {
            this.columnComputers.add(new OverrideColumnComputer<>());
        }
    }

    @Override
    public void init() {
        // Initializes the overrides layer before the pipeline is marked ready, so a failure in the
        // layer's init leaves initialized false.
        if (overridesLayer != null) {
            this.overridesLayer.init();
        }
        initialized = true;
    }

    void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("pipeline is not initialized");
        }
    }

    /**
     * Whether post predict must be called, i.e. whether overrides have to be applied.
     *
     * @return true iff requires post predict
     */
    public boolean requiresPostPredict() {
        return hasOverrides();
    }

    @Override
    public boolean hasOverrides() {
        return overridesLayer != null;
    }

    /**
     * Copies the raw observation if required by post predict, returns null if post predict not required.
     * This method should be only invoked before calling prediction.
     * If prediction already took place then previously modified data contained in rawObservation
     * may interfere with override application.
     */
    public RawObservation copyRawObservationForPostPredictIfNeededOrNull(RawObservation r) {
        // The copy is needed because processors write their outputs into the same observation, so
        // the overrides must see the pre-processing values.
        return !requiresPostPredict() ? null : r.copy();
    }

    @Override
    public PreprocessingPipeline getPreprocessing() {
        return preprocessing;
    }

    public M getModel() {
        return model;
    }

    protected Try<Y> postPredict(RawObservation r, Y rawResult) {
        checkInitialized();
        // With no overrides layer, the raw result is wrapped in a success unchanged. In that case
        // r may be null, because copyRawObservationForPostPredictIfNeededOrNull returned null.
        if (requiresPostPredict()) {
            assert r != null;
            return overridesLayer .apply(r, rawResult);
        }
        return Try.success(rawResult);
    }


    @Override
    public List<Pair<String, Class<Object>>> getComputedColumnsTypes(@Nullable List<String> columnsWhitelist) {
        // A null whitelist keeps every column. Otherwise a column is kept only if its name appears
        // in the list, and the list order does not affect output order.
        return columnComputers.stream()
                .filter(c -> columnsWhitelist == null || columnsWhitelist.contains(c.getColumnName()))
                .map(c -> Pair.of(c.getColumnName(), (Class<Object>)c.getOutputClass()))
                .collect(Collectors.toList());
    }

    @Override
    public List<Pair<String, Optional<Object>>> getComputedColumnsValues(RawObservation rawObservation, Y result,
                                                                         @Nullable List<String> columnsWhitelist) {
        // Each value is Optional.empty when the computer has nothing for this result, for example
        // a declined prediction.
        return columnComputers.stream()
                .filter(c -> columnsWhitelist == null || columnsWhitelist.contains(c.getColumnName()))
                .map(c -> Pair.of(c.getColumnName(), (Optional<Object>) c.getOutputValue(result)))
                .collect(Collectors.toList());
    }

    public interface ColumnComputer<T, PT, Y extends Result<PT>> extends Serializable {
        Optional<T> getOutputValue(Y result);

        String getColumnName();

        Class<T> getOutputClass();
    }

    public static abstract class AbstractColumnComputer<T, PT, Y extends Result<PT>> implements ColumnComputer<T, PT, Y> {

        private final String columnName;
        private final Class<T> outputClass;

        protected AbstractColumnComputer(String columnName, Class<T> outputClass) {
            this.columnName = columnName;
            this.outputClass = outputClass;
        }

        public String getColumnName() {
            return columnName;
        }

        public Class<T> getOutputClass() {
            return outputClass;
        }
    }

    public static class OverrideColumnComputer<PT, Y extends Result<PT>> extends AbstractColumnComputer<String, PT, Y> {

        public static String COLUMN_NAME = "override";

        public OverrideColumnComputer() {
            super(COLUMN_NAME, String.class);
        }

        @Override
        public Optional<String> getOutputValue(Y result) {
            // Empty unless the result carries override info, in which case that info is emitted as
            // JSON text.
            return !result.hasOverrideInfo() ? Optional.empty() : Optional.of(result.getOverrideInfoAsJson());
        }
    }

    public static class PredictionComputer<PT, Y extends Result<PT>> extends AbstractColumnComputer<PT, PT, Y> {

        public static String COLUMN_NAME = "prediction";

        public PredictionComputer(Class<PT> predictionColumnType) {
            super(COLUMN_NAME, predictionColumnType);
        }

        @Override
        public Optional<PT> getOutputValue(Y result) {
            // A declined result yields no prediction value rather than a null one.
            return result.isDeclined() ? Optional.empty()
                    : Optional.of(result.getPrediction());
        }
    }

}
