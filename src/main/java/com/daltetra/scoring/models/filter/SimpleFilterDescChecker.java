/*
 * Evaluates a whole filter against a RawObservation for the overrides pipeline, combining one
 * FilterUiConditionChecker per condition with AND or OR according to the filter's mode.
 */
package com.daltetra.scoring.models.filter;

import com.daltetra.scoring.pipelines.overrides.OverridesOutcomeComputer;
import com.daltetra.scoring.util.RawObservation;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public class SimpleFilterDescChecker implements OverridesOutcomeComputer.OverrideFilter<RawObservation> {
    private final Function<RawObservation, Boolean> matchesInternal;

    @Override
    public Boolean matches(RawObservation obs) {
        return matchesInternal.apply(obs);
    }

    public SimpleFilterDescChecker(SimpleFilterDesc filter) {
        matchesInternal = getMatchesMethod(filter.uiData);
    }

    private static Function<RawObservation, Boolean> getMatchesMethod(SimpleFilterDesc.FilterUiData uiData) {
        // Condition checkers are built once here; with no conditions, "&&" matches every
        // observation and "||" matches none, following allMatch and anyMatch on an empty stream.
        List<FilterUiConditionChecker> conditionCheckers = uiData.conditions.stream()
                .map(FilterUiConditionChecker::new)
                .collect(Collectors.toList());

        if (Objects.equals(uiData.mode, "&&"))
            return obs -> conditionCheckers.stream().allMatch(c -> c.matches(obs));
        else if (Objects.equals(uiData.mode, "||"))
            return obs -> conditionCheckers.stream().anyMatch(c -> c.matches(obs));
        else
            throw new UnsupportedOperationException("mode not supported: " + uiData.mode);
    }
}
