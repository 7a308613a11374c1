package com.solrevex.extension.yassos_connector.util;

import com.solrevex.extension.yassos_connector.error.YassosConnectorException;

import org.apache.commons.lang3.StringUtils;

/**
 * Guards that report bad input of the connector by throwing a {@link YassosConnectorException} with the caller's
 * message.
 */
public final class AssertUtility {

    /**
     * Throwing here means even a reflective call cannot create an instance.
     */
    private AssertUtility() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * @throws YassosConnectorException if the value is null.
     */
    public static void notNull(Object value, String message) throws YassosConnectorException {
        if (value == null) {
            throw new YassosConnectorException(message);
        }
    }

    /**
     * @throws YassosConnectorException if the value is null or blank.
     */
    public static void hasText(String value, String message) throws YassosConnectorException {
        // Null, empty and whitespace-only strings, for example "  ", all fail this check.
        if (StringUtils.isBlank(value)) {
            throw new YassosConnectorException(message);
        }
    }
}
