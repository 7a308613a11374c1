/* Stand-in of the SolreVex host API, not the host: a text parameter, without a default. */
package com.solrevex.parameter;

public class ParameterTypeString extends ParameterType {

    public ParameterTypeString(String key, String description, boolean optional) {
        this(key, description, optional, false);
    }

    public ParameterTypeString(String key, String description, boolean optional, boolean expert) {
        super(key, description, null, optional, expert);
    }
}
