/* Stand-in of the SolreVex host API, not the host: a true or false parameter. */
package com.solrevex.parameter;

public class ParameterTypeBoolean extends ParameterType {

    public ParameterTypeBoolean(String key, String description, boolean defaultValue) {
        this(key, description, defaultValue, false);
    }

    public ParameterTypeBoolean(String key, String description, boolean defaultValue, boolean expert) {
        super(key, description, String.valueOf(defaultValue), true, expert);
    }
}
