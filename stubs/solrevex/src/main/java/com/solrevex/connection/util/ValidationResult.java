/* Stand-in of the SolreVex host API, not the host: the outcome of a connection validation, its message key and the parameters in error. */
package com.solrevex.connection.util;

import com.solrevex.connection.util.TestResult.ResultType;

import java.util.Collections;
import java.util.Map;

public class ValidationResult {
    private final ResultType type;
    private final String messageKey;
    private final Map<String, String> parameterErrors;

    private ValidationResult(ResultType type, String messageKey, Map<String, String> parameterErrors) {
        this.type = type;
        this.messageKey = messageKey;
        this.parameterErrors = parameterErrors;
    }

    /** Nothing to validate. */
    public static ValidationResult nullable() {
        return new ValidationResult(ResultType.NONE, null, Collections.emptyMap());
    }

    public static ValidationResult success(String messageKey) {
        return new ValidationResult(ResultType.SUCCESS, messageKey, Collections.emptyMap());
    }

    public static ValidationResult failure(String messageKey, Map<String, String> parameterErrors) {
        return new ValidationResult(ResultType.FAILURE, messageKey, parameterErrors);
    }

    public ResultType getType() {
        return type;
    }

    public String getMessageKey() {
        return messageKey;
    }

    /** @return the errors by "group.name". */
    public Map<String, String> getParameterErrors() {
        return parameterErrors;
    }

    @Override
    public String toString() {
        return type + " " + messageKey + (parameterErrors.isEmpty() ? "" : " " + parameterErrors);
    }
}
