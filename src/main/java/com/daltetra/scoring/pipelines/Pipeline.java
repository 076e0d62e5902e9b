/*
 * Contract for scoring pipelines: init prepares them, getPredictionResults turns one raw
 * observation into a Try of result, and the computed-column methods give extra output names, types
 * and per-observation values, optionally filtered by a whitelist.
 */
package com.daltetra.scoring.pipelines;

import javax.annotation.Nullable;
import org.apache.commons.lang3.tuple.Pair;
import com.daltetra.scoring.Try;
import com.daltetra.scoring.util.RawObservation;

import java.util.List;
import java.util.Optional;

public interface Pipeline<PT, Y extends Result<PT>> {
	PreprocessingPipeline getPreprocessing();

    void init();

    boolean hasOverrides();

    Try<Y> getPredictionResults(RawObservation o);

    List<Pair<String, Optional<Object>>> getComputedColumnsValues(RawObservation observation, Y result, @Nullable List<String> columnsWhitelist);
    List<Pair<String, Class<Object>>> getComputedColumnsTypes(@Nullable List<String> columnsWhitelist);
}
