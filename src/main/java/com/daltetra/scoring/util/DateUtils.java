/*
 * Gives a UTC calendar and turns ISO-8601 UTC timestamps with up to six fractional digits into
 * epoch milliseconds. The pattern checks the shape and splits off the fraction. java.time then
 * checks the date fields and gives the epoch seconds, and the fraction adds whole milliseconds.
 */
package com.daltetra.scoring.util;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtils {
    /**
     * Group 1 is the timestamp to the second and group 2 the optional fraction of one to six
     * digits; the trailing Z is required, so an offset such as +01:00 does not match.
     */
    private static final Pattern ISO_UTC = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d{1,6}))?Z");

    public static Calendar getUTCCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Epoch milliseconds of an ISO-8601 UTC timestamp such as 2020-03-07T10:20:30.123456Z; the
     * fraction is cut to milliseconds.
     */
    public static long parseISOUTCWithMicroseconds(String value) throws ParseException {
        final Matcher m = ISO_UTC.matcher(value);
        if (!m.matches()) {
            throw new ParseException("Not an ISO UTC timestamp: " + value, 0);
        }
        final long seconds;
        try {
            // The pattern still accepts fields such as month 13; LocalDateTime.parse rejects them,
            // and that failure is rethrown as a ParseException at its error index.
            seconds = LocalDateTime.parse(m.group(1)).toEpochSecond(ZoneOffset.UTC);
        } catch (DateTimeParseException e) {
            throw new ParseException("Invalid ISO UTC timestamp: " + value, e.getErrorIndex());
        }
        // Padding with two zeros and keeping three digits truncates: fraction 5 gives 500 ms and
        // 123456 gives 123 ms, never rounded up.
        final long millis = m.group(2) == null ? 0 : Long.parseLong((m.group(2) + "00").substring(0, 3));
        return seconds * 1000 + millis;
    }
}
