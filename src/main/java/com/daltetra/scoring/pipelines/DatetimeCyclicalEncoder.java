/*
 * Turns numeric timestamp columns into sine and cosine features that place each instant on a cycle
 * for one or more chosen periods. For each configured column, process reads the value as seconds
 * elapsed since a fixed origin and builds a LocalDateTime from it. For each period in that
 * column's set, it measures the seconds since the start of the enclosing period with
 * getTruncatedDateTime. It maps that count to an angle over the period's fixed length and writes
 * both trig values back into the same observation.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.Map;
import java.util.Set;

public class DatetimeCyclicalEncoder implements Processor {
    private static final long serialVersionUID = 0L;

    /**
     * Lengths are fixed: MONTH counts 31 days, QUARTER 92 and YEAR 366, so in shorter months or
     * years the angle stops short of a full turn; the last second of a 28-day month lands near
     * 28/31 of the circle.
     */
    public enum Period {
        MINUTE(60),
        HOUR(60 * 60),
        DAY(60 * 60 * 24),
        WEEK(60 * 60 * 24 * 7),
        MONTH(60 * 60 * 24 * 31),
        QUARTER(60 * 60 * 24 * 92),
        YEAR(60 * 60 * 24 * 366);

        public final int durationInSeconds;

        Period(int durationInSeconds) {
            this.durationInSeconds = durationInSeconds;
        }
    }

    /**
     * Returns midnight at the start of the period that contains dateTime. WEEK steps back to the
     * Monday on or before the date, QUARTER uses the ISO day-of-quarter field, and MINUTE and HOUR
     * truncate only the smaller units.
     */
    public static LocalDateTime getTruncatedDateTime(Period period, LocalDateTime dateTime) {
        switch (period) {
            case MINUTE:
                return dateTime.truncatedTo(ChronoUnit.MINUTES);
            case HOUR:
                return dateTime.truncatedTo(ChronoUnit.HOURS);
            case DAY:
                return dateTime.truncatedTo(ChronoUnit.DAYS);
            case WEEK:
                return dateTime.truncatedTo(ChronoUnit.DAYS).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            case MONTH:
                return dateTime.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1);
            case QUARTER:
                return dateTime.truncatedTo(ChronoUnit.DAYS).with(IsoFields.DAY_OF_QUARTER, 1L);   // first day of the quarter
            case YEAR:
                return dateTime.truncatedTo(ChronoUnit.DAYS).withDayOfYear(1);
            default:
                throw new IllegalArgumentException("Unknown period: " + period.name());
        }
    }

    public Map<String, Set<Period>> mapping;

    public DatetimeCyclicalEncoder(Map<String, Set<Period>> mapping) {
        this.mapping = mapping;
    }

    @Override
    public void process(RawObservation data) {
        // Input timestamps count seconds from this origin, not from the Unix epoch.
        LocalDateTime origin = LocalDateTime.of(1900, 1, 1, 0, 0, 0);
        for(Map.Entry<String, Set<Period>> entry : mapping.entrySet()) {
            String column = entry.getKey();

            // from timestamp to LocalDateTime (origin + delta)
            Double timestamp = data.getAsDouble(column) * 1000; // seconds to milliseconds
            LocalDateTime dateTime = origin.plus(Duration.of(timestamp.longValue(), ChronoUnit.MILLIS));

            // Example for DAY at 06:00: 21600 seconds since midnight gives an angle of 21600 * 2π
            // / 86400 = π/2, so sin is 1 and cos is 0.
            for(Period period: entry.getValue()) {
                // seconds elapsed since the start of the current period
                long secondsSubPeriod = ChronoUnit.SECONDS.between(DatetimeCyclicalEncoder.getTruncatedDateTime(period, dateTime), dateTime);

                // trigonometric function (trigo argument): 2pi*delta / duration of a period
                double trigoArg = secondsSubPeriod * 2 * Math.PI / period.durationInSeconds;

                // set in rawObs with column name
                String prefix = "datetime_cyclical:" + column + ":" + period.name().toLowerCase() + ":"; // example: datetime_cyclical:my_date:month:sin
                // Writing both sin and cos gives every angle a unique pair, and instants just
                // before and just after a period boundary end up close together.
                data.put(prefix + "sin", Math.sin(trigoArg));
                data.put(prefix + "cos", Math.cos(trigoArg));
            }
        }
    }
}
