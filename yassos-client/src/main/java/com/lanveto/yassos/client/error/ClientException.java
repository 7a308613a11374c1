package com.lanveto.yassos.client.error;

/**
 * Raised by the Yassos client when a call cannot be made or the server answers with an error status.
 */
public class ClientException extends Exception {

    private final ErrorCode errorCode;

    public ClientException(final ErrorCode errorCode, final String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Without an explicit code, the failure is reported as GENERAL.
     */
    public ClientException(final String message) {
        this(ErrorCode.GENERAL, message);
    }

    /**
     * Keeps the cause for tracing; the code is always GENERAL here.
     */
    public ClientException(final String message, final Throwable cause) {
        super(message, cause);
        this.errorCode = ErrorCode.GENERAL;
    }

    public ErrorCode getErrorCode() {
        return this.errorCode;
    }
}
