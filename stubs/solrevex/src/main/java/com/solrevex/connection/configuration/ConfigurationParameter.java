/* Stand-in of the SolreVex host API, not the host: one parameter of a connection, with its default and the value the user sets. */
package com.solrevex.connection.configuration;

public class ConfigurationParameter {
    private final String name;
    private final boolean encrypted;
    private String value;

    ConfigurationParameter(String name, boolean encrypted, String value) {
        this.name = name;
        this.encrypted = encrypted;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
