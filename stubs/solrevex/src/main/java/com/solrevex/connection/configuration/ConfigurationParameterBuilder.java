/* Stand-in of the SolreVex host API, not the host: builds a connection parameter, optionally with a default value. */
package com.solrevex.connection.configuration;

public class ConfigurationParameterBuilder {
    private final String name;
    private final boolean encrypted;
    private String value;

    public ConfigurationParameterBuilder(String name, boolean encrypted) {
        this.name = name;
        this.encrypted = encrypted;
    }

    public ConfigurationParameterBuilder withValue(String value) {
        this.value = value;
        return this;
    }

    public ConfigurationParameter build() {
        return new ConfigurationParameter(name, encrypted, value);
    }
}
