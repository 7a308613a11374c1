/* Stand-in of the SolreVex host API, not the host: the outcome of a connection test, its message key and message. */
package com.solrevex.connection.util;

public class TestResult {

    /** The outcomes of a test or a validation. */
    public enum ResultType { NONE, SUCCESS, FAILURE }

    private final ResultType type;
    private final String messageKey;
    private final String message;

    private TestResult(ResultType type, String messageKey, String message) {
        this.type = type;
        this.messageKey = messageKey;
        this.message = message;
    }

    public static TestResult success(String messageKey) {
        return new TestResult(ResultType.SUCCESS, messageKey, null);
    }

    public static TestResult failure(String messageKey, String message) {
        return new TestResult(ResultType.FAILURE, messageKey, message);
    }

    public ResultType getType() {
        return type;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return type + " " + messageKey + (message == null ? "" : ": " + message);
    }
}
