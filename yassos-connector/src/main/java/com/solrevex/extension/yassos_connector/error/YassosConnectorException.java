package com.solrevex.extension.yassos_connector.error;

/**
 * Raised when the connector cannot do what an operator or the connection handler asked.
 */
public class YassosConnectorException extends Exception {

    public YassosConnectorException(String message) {
        super(message);
    }

    /**
     * Keeps the lower-level failure as the cause, so its stack trace survives the wrapping.
     */
    public YassosConnectorException(String message, Throwable cause) {
        super(message, cause);
    }
}
