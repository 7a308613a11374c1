package com.lanveto.yassos.client.error;

/**
 * Raised before any request is sent when an argument of a client call is invalid.
 */
public class IllegalArgumentClientException extends ClientException {

    /**
     * The code is fixed to ILLEGAL_ARGUMENT whatever the message says.
     */
    public IllegalArgumentClientException(final String message) {
        super(ErrorCode.ILLEGAL_ARGUMENT, message);
    }
}
