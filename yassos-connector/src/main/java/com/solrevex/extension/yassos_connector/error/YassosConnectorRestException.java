package com.solrevex.extension.yassos_connector.error;

/**
 * Raised when a REST call to the Yassos server fails.
 */
public class YassosConnectorRestException extends YassosConnectorException {

    /**
     * Always wraps a cause; code that catches the parent type also catches this one.
     */
    public YassosConnectorRestException(String message, Throwable cause) {
        super(message, cause);
    }
}
