package com.lanveto.yassos.client.error;

/**
 * The kinds of failure a Yassos call reports; {@link #getCode()} is the text carried as the exception's message.
 */
public enum ErrorCode {
    /**
     * Changing a code string changes the message callers see; a conflict, for example, carries the
     * message "conflict".
     */
    GENERAL("general_error"),
    ILLEGAL_ARGUMENT("illegal_argument"),
    UNAUTHORIZED("unauthorized"),
    FORBIDDEN("forbidden"),
    NOT_FOUND("not_found"),
    CONFLICT("conflict"),
    UNPROCESSABLE("unprocessable");

    private final String code;

    ErrorCode(final String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
