package com.lanveto.yassos.client.util;

import com.lanveto.relocation.yassos.org.apache.commons.lang3.StringUtils;
import com.lanveto.yassos.client.error.IllegalArgumentClientException;

import java.util.List;
import java.util.Set;

/**
 * Static guard helpers that report bad client input by throwing IllegalArgumentClientException
 * with the caller's message; nothing is returned on success.
 */
public final class Assert {

    /**
     * Utility class, no instances
     */
    private Assert() {
        // Throwing here keeps even reflective construction from producing an instance.
        throw new IllegalStateException("Utility class");
    }

    /**
     * Assert that the provided value is not {@code null} and not blank.
     * @param value the value to be checked, cannot be {@code null} or blank.
     * @param message the {@link IllegalArgumentClientException} message.
     * @throws IllegalArgumentClientException is thrown if the provided value is null or blank.
     */
    public static void hasText(String value, String message) throws IllegalArgumentClientException {
        // isBlank treats null, the empty string and whitespace-only strings alike, so "  " fails
        // just as null does.
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentClientException(message);
        }
    }

    /**
     * Assert that the provided value is not a {@code null}.
     * @param value the value to be checked, cannot be {@code null}.
     * @param message the {@link IllegalArgumentClientException} message.
     * @throws IllegalArgumentClientException is thrown if the provided value is null.
     */
    public static void notNull(Object value, String message) throws IllegalArgumentClientException {
        if (value == null) {
            throw new IllegalArgumentClientException(message);
        }
    }

    /**
     * Assert that the provided value is a {@code null}
     * @param value the value to be checked, cannot be non-{@code null}.
     * @param message the {@link IllegalArgumentClientException} message.
     * @throws IllegalArgumentClientException is thrown if the provided value is non-null.
     */
    public static void isNull(Object value, String message) throws IllegalArgumentClientException {
        if (value != null) {
            throw new IllegalArgumentClientException(message);
        }
    }

    /**
     * Assert <code>true</code> condition.
     * @param value the value to be checked, cannot be {@code false}.
     * @param message the {@link IllegalArgumentClientException} message.
     * @throws IllegalArgumentClientException is thrown if the provided value is {@code false}.
     */
    public static void state(boolean value, String message) throws IllegalArgumentClientException {
        // Despite the name, a false condition is reported as an illegal argument, not an illegal
        // state.
        if (!value) {
            throw new IllegalArgumentClientException(message);
        }
    }

    /**
     * Assert that at least one of the provided values is not a {@code null}.
     * @param values the values to be checked, cannot be {@code null}.
     * @param message the {@link IllegalArgumentClientException} message.
     * @throws IllegalArgumentClientException is thrown if all the provided values are {@code null}.
     */
    public static void atLeastOneNotNull(List<Object> values, String message) throws IllegalArgumentClientException {
        // An empty list has no non-null element, so it falls through and throws; a null list
        // itself fails with NullPointerException rather than the client exception.
        for (Object value : values) {
            if (value != null) {
                return;
            }
        }
        // Reached only when every element is null or the list is empty.
        throw new IllegalArgumentClientException(message);
    }

    /**
     * Assert that all the provided Strings have text.
     * @param values the values to be checked, can be {@code null}.
     * @param message the {@link IllegalArgumentClientException} message.
     * @throws IllegalArgumentClientException is thrown if any of the provided values are {@code null} or blank.
     */
    public static void allHaveText(Set<String> values, String message) throws IllegalArgumentClientException {
        // A null set passes silently, while an empty set also passes because there is nothing to
        // check; only null or blank members fail.
        if (values != null) {
            for (String group : values) {
                hasText(group, message);
            }
        }
    }
}
