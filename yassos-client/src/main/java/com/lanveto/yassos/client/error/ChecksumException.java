package com.lanveto.yassos.client.error;

/**
 * Raised when a checksum cannot be calculated.
 */
public class ChecksumException extends ClientException {

    /**
     * Both constructors use ClientException's message-only forms, so the error code is always
     * GENERAL.
     */
    public ChecksumException(final String message) {
        super(message);
    }

    public ChecksumException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
