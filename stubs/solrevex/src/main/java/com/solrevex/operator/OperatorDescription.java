/* Stand-in of the SolreVex host API, not the host: describes an operator the host makes. */
package com.solrevex.operator;

public class OperatorDescription {
    private final String key;

    public OperatorDescription(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
