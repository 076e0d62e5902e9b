/*
 * Expands string-encoded numeric vectors into one feature per element. For each configured column,
 * the value is read as a JSON array with a lenient Gson reader. Exactly the configured number of
 * leading numbers is stored under names built by getName. A short array, a non-number element or
 * an extra element records an error on the observation and stops processing of the remaining
 * columns. A parse failure records an error and moves on to the next column.
 */
package com.daltetra.scoring.pipelines;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.daltetra.scoring.util.RawObservation;

import java.io.IOException;
import java.io.StringReader;

/**
 * Transforms vector inputs (stored as strings) to multiple features.
 * The vector values are stored under "unfold:{col}:{index}" name.
 */
public class UnfoldVectors implements Processor {

    private static final long serialVersionUID = 0L;

    private final String[] columns;
    private final int[] vectorLengths;

    public UnfoldVectors (String[] columns, int[] vectorLengths) {
        this.columns = columns;
        this.vectorLengths = vectorLengths;
    }

    private String getName(String col, int index) {
        return "unfold:" + col + ":" + index;
    }

    @Override
    public void process(RawObservation data) {
        for (int i = 0; i < columns.length; i ++) {
            String col = columns[i];
            int vectorLength = vectorLengths[i];

            try {
                JsonReader arr = new JsonReader(new StringReader(data.getAsString(col)));
                arr.setLenient(true);
                arr.beginArray();

                int j = 0;

                // Elements are written as they are read, so a failing row keeps the features
                // stored before the error. With length 2, "[1.5, 2]" in column v yields unfold:v:0
                // = 1.5 and unfold:v:1 = 2.0.
                while (j < vectorLength) {

                    switch (arr.peek()) {
                        case END_ARRAY:
                            data.setError("Size mismatch for vector column '" + col + "': expected " + vectorLength + ", found: " + j);
                            return;
                        case NUMBER:
                            data.put(getName(col, j), arr.nextDouble());
                            j++;
                            continue;
                        default:
                            data.setError("Some element of vector column '" + col + "' are not numbers, found " + arr.peek());
                            return;
                    }
                }
                // Only checks that no further element follows; the closing bracket and any text
                // after it are not consumed.
                if (arr.peek() != JsonToken.END_ARRAY) {
                    data.setError("Size mismatch for vector column '" + col + "': a row exceeds the expected " + vectorLength);
                    return;
                }

            } catch(IOException | IllegalStateException  e) {
                data.setError("Invalid vector data in column '" + col + "': " + e.getMessage());
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder()
                .append("UnfoldVectors(");
        for (int i = 0; i < columns.length; i++) {
            s.append(columns[i]).append('[').append(vectorLengths[i]).append(']');
            if (i != columns.length - 1)
                s.append("; ");
        }
        return s.append(")")
                .toString();
    }
}
