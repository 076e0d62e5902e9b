/*
 * Rewrites date values in chosen columns into epoch seconds or formatted strings, as set per
 * column by an Action. normalize looks up the column's action and sends the value to a number or
 * string converter; columns without an action pass through unchanged. String inputs are recognised
 * by cheap length, first-character and regex checks before any parser runs, and any parse failure
 * yields null instead of an exception. The formatter and pattern fields are per-instance state
 * shared by every call.
 */
package com.daltetra.scoring.pipelines;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.joda.time.format.ISODateTimeFormat;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public  class Normalization {
    public static enum Action {
        CREATE, TO_EPOCH, TO_MLLIB_EPOCH, TO_STRING, TO_MLLIB_STRING
    };

    /**
     * Requires a 'T' between date and time and a 'Z' or sign somewhere after the seconds, so
     * strings with no time zone never match.
     */
    private Pattern isoPattern = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}.*(Z|[+-]).*");
    DateTimeFormatter isoFormatter = ISODateTimeFormat.dateTimeParser().withZoneUTC();
    final DateTimeFormatter mllibFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Only checks that an English day abbreviation appears somewhere; the strict format below does
     * the real validation.
     */
    private Pattern rfc822Pattern = Pattern.compile("(Mon|Tue|Wed|Thu|Fri|Sat|Sun)");
    // Mon, 01 Jan 2001 12:00:00
    SimpleDateFormat rfc822Format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    {
        // Non-lenient parsing rejects out-of-range fields such as day 32 instead of rolling them
        // into the next month.
        rfc822Format.setLenient(false);
    }

    private Pattern dateOnlyPattern = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}");
    DateTimeFormatter dateOnlyFormatter = ISODateTimeFormat.dateParser().withZoneUTC();
    /**
     * Matches "yyyy-MM-dd HH:mm:ss" with an optional fraction of any length, for example
     * "2001-01-01 12:00:00.5".
     */
    private Pattern datetimeNoTzPattern = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]+)?");
    // TODO support floats smaller than ms (need to pass the pattern on to the other computation: maybe rename
    // to pythonMicroseconds ? and get back the value by UTC ??)
    private final DateTimeParser millisecondsParser = new DateTimeFormatterBuilder()
        .appendLiteral('.')
        .appendFractionOfSecond(0, 6)
        .toParser();
    /**
     * Strings without a zone are read as UTC.
     */
    DateTimeFormatter datetimeNoTzFormatter = new DateTimeFormatterBuilder()
            .append(ISODateTimeFormat.date())
            .appendLiteral(' ')
            .append(ISODateTimeFormat.hourMinuteSecond())
            .appendOptional(millisecondsParser)
            .toFormatter().withZoneUTC();

    /**
     * Column name to action; the map passed in is kept as it is, not copied.
     */
    public final Map<String, Action> actions;

    public Normalization(String[] columns, Action[] actions) {
        this(toMap(columns, actions));
    }

    public Normalization(Map<String, Action> actions) {
        this.actions = actions;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Action> action : actions.entrySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(action.getKey()).append("->").append(action.getValue());
        }

        logger.info("Normalize columns " + sb.toString());
    }

    /**
     * Throws when the arrays differ in length; if a column repeats, its last action wins.
     */
    private static Map<String, Action> toMap(String[] columns, Action[] actions) {
        if (columns.length != actions.length) {
            throw new IllegalArgumentException("columns and numeric must have same length");
        }
        HashMap<String, Action> map = new HashMap<>();
        for (int i = 0 ; i < columns.length; i++) {
            map.put(columns[i], actions[i]);
        }
        return map;
    }

    /**
     * An unknown column returns the value untouched, while CREATE always returns null whatever the
     * input.
     */
    public Object normalize(String column, Object value) {
        Action action = actions.get(column);

        if (action != null) {
        	switch(action) {
        	case CREATE:
        		// Created columns have no input value
        		return null;
        	case TO_EPOCH:
        		return normalizeDateToNumber(value, false);
        	case TO_MLLIB_EPOCH:
        		return normalizeDateToNumber(value, true);
        	case TO_STRING:
        		return normalizeDateToString(value, false);
        	case TO_MLLIB_STRING:
        		return normalizeDateToString(value, true);
        	}
        }
        // Other case, just get same value
        return value;
    }

    /**
     * Strings go through secondsSinceEpoch. Numbers are returned unchanged in MLlib mode;
     * otherwise they become doubles shifted by EPOCH_SHIFT. Any other type throws.
     */
    private Object normalizeDateToNumber(Object value, boolean isMllib) {
        if (value == null) {
            return null;
        } else if (value instanceof String) {
            return secondsSinceEpoch((String) value, isMllib);
        } else if (value instanceof Number) {
            if (!isMllib) {
                return ((Number) value).doubleValue() + EPOCH_SHIFT;
            }
            return value;
        } else {
            throw new IllegalArgumentException("Cannot normalize value of type " + value.getClass().getCanonicalName() + " to ms since epoch");
        }
    }

    private Object normalizeDateToString(Object value, boolean isMllib) {
            if (value == null) {
        		return null;
        	} else if (value instanceof String) {
        		// MLlib mode returns null for strings that mllibFormattedDate cannot recognise,
        		// whereas the ISO branch throws on bad input.
        		if (isMllib) {
    				return mllibFormattedDate((String) value);
        		} else {
        			// This is slow, but what can we do
        			return isoFormatter.withZoneUTC().parseDateTime((String) value).toString();
        		}
        	} else if (value instanceof Number) {
	        	// Numeric inputs are treated as milliseconds since the epoch; mllibFormatter has
	        	// no zone set, so it prints in the JVM default zone.
	        	if (isMllib) {
					return mllibFormatter.print(((Number) value).longValue());
	        	} else
	        	return ISODateTimeFormat.dateTime().withZoneUTC().print(((Number) value).longValue());
        	} else {
        		throw new IllegalArgumentException("Cannot normalize value of type " + value.getClass().getCanonicalName() + " to iso8601");
        	}
    }

    public static final long EPOCH_SHIFT = 2208988800L;
     public Double secondsSinceEpoch(String v, boolean isMllib) {
        if (v == null || v.isEmpty()) {
            // TODO handling None/NaT cases ?
            return null;
        }
        // Date-only, space-separated and ISO strings are tried in that order, so the length and
        // character-10 checks keep the costlier regexes off the wrong shapes. Example:
        // "2001-01-01" parses to 978307200000 ms, giving 978307200.0 in MLlib mode or 3187296000.0
        // otherwise.
        if (v.length() >= 10 && Character.isDigit(v.charAt(0))) {
            // Optimistically try ISO
            if (v.length() == 10 && dateOnlyPattern.matcher(v).matches()) {
                try {
                    return (isMllib ? 0 : EPOCH_SHIFT) + dateOnlyFormatter.parseMillis(v) / 1000.0;
                } catch (Exception e) {
                    return null;
                }
            } else if (v.length() > 10 && v.charAt(10) == ' ' && datetimeNoTzPattern.matcher(v).matches()) {
                try {
                    return (isMllib ? 0 : EPOCH_SHIFT) + datetimeNoTzFormatter.parseMillis(v) / 1000.0;
                } catch (Exception e) {
                    return null;
                }
            } else if (isoPattern.matcher(v).matches()) {
                try {
                    return (isMllib ? 0 : EPOCH_SHIFT) + isoFormatter.parseMillis(v) / 1000.0;
                } catch (Exception e) {
                    return null;
                }
            }
        } else if (v.length() >= 15 && Character.isUpperCase(v.charAt(0))) {
            // Try RFC822
            if (rfc822Pattern.matcher(v).find()) {
                try {
                    return (isMllib ? 0 : EPOCH_SHIFT) + rfc822Format.parse(v).getTime() / 1000.0;
                } catch (Exception e) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Only ISO strings with a zone and RFC822 strings are converted; date-only or space-separated
     * strings such as "2001-01-01 12:00:00" fail isoPattern and return null.
     */
    public String mllibFormattedDate(String v) {
        if (v == null || v.isEmpty()) {
            // TODO handling None/NaT cases ?
            return null;
        }
        if (v.length() >= 18 && Character.isDigit(v.charAt(0))) {
            // Optimistically try ISO
            if (isoPattern.matcher(v).matches()) {
                try {
                    return mllibFormatter.print(isoFormatter.parseMillis(v));
                } catch (Exception e) {
                    return null;
                }
            }
        } else if (v.length() >= 15 && Character.isUpperCase(v.charAt(0))) {
            // Try RFC822
            if (rfc822Pattern.matcher(v).find()) {
                try {
                    return mllibFormatter.print(rfc822Format.parse(v).getTime());
                } catch (Exception e) {
                    return null;
                }
            }
        }

        return null;
    }

    private final static Logger logger = Logger.getLogger("dku.scoring");

}
