/* Stand-in of the SolreVex host API, not the host: a parameter of an operator, with its default value. */
package com.solrevex.parameter;

public abstract class ParameterType {
    private final String key;
    private final String description;
    private final String defaultValue;
    private boolean optional;
    private boolean expert;

    protected ParameterType(String key, String description, String defaultValue, boolean optional, boolean expert) {
        this.key = key;
        this.description = description;
        this.defaultValue = defaultValue;
        this.optional = optional;
        this.expert = expert;
    }

    public String getKey() {
        return key;
    }

    /** @return the default value as text, or null without one. */
    public String getDefaultValueAsString() {
        return defaultValue;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public void setExpert(boolean expert) {
        this.expert = expert;
    }
}
