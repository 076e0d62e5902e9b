package com.daltetra.scoring;

import java.io.Serializable;

/**
 * An abstraction to replace exceptions. A Try can either be a value of type T or an error.
 * It is serializable and allows the chaining of multiple possibly-erroneous processings
 * without the need for defensive code.
 */
public class Try<T> implements Serializable {

    private static final long serialVersionUID = 0L;

    private final T value;
    private final String message;
    /**
     * Kept as an explicit flag because success accepts a null value, so value == null cannot
     * signal failure.
     */
    private final boolean isError;

    private Try(T value, String message, boolean isError) {
        this.value = value;
        this.message = message;
        this.isError = isError;
    }

    /** @return true if this try contains an error */
    public boolean isError() {
        return isError;
    }

    /** @return true if this try contains a value */
    public boolean isSuccess() {
        return !isError;
    }

    /**
     * @return the value contained in this try.
     * @throws IllegalStateException if this contains an error, ie isError = true.
     */
    public T get() {
        if (isError) {
            throw new IllegalStateException("Try is in error state, with message: " + message);
        }
        return value;
    }

    /**
     * @return the error message for this try
     */
    public String getMessage() {
        // Null for successes; failures always carry a non-null message.
        return message;
    }

    /**
     * @return the value contained in this try or the passed value if this is an error.
     */
    public T orElse(T other) {
        // A success holding null returns null here, not other.
        return isError ? other : value;
    }

    /**
     * Builds a Try containing a value
     */
    public static <T> Try<T> success(T value) {
        return new Try<>(value, null, false);
    }

    /**
     * Builds a Try containing an error with the specified message
     */
    public static <T> Try<T> failure(String message) {
        // Rejecting null keeps getMessage non-null on every failure.
        if (message == null) throw new IllegalArgumentException("Error message for a failure must not be null.");
        return new Try<>(null, message, true);
    }
}
