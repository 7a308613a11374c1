/* Stand-in of the SolreVex host API, not the host: a whole number parameter; its range is not enforced here. */
package com.solrevex.parameter;

public class ParameterTypeLong extends ParameterType {

    public ParameterTypeLong(String key, String description, long min, long max, long defaultValue, boolean expert) {
        super(key, description, String.valueOf(defaultValue), true, expert);
    }
}
