/* Stand-in of the SolreVex host API, not the host: stops an operator, and the process, with its reason. */
package com.solrevex.operator;

public class OperatorException extends Exception {

    public OperatorException(String message) {
        super(message);
    }

    public OperatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
