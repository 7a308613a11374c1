/* Stand-in of the SolreVex host API, not the host: builds a connection configuration from groups of parameters. */
package com.solrevex.connection.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConnectionConfigurationBuilder {
    private final String name;
    private final String type;
    private final Map<String, List<ConfigurationParameter>> keys = new LinkedHashMap<>();

    public ConnectionConfigurationBuilder(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public ConnectionConfigurationBuilder withKeys(String group, List<ConfigurationParameter> parameters) {
        keys.put(group, new ArrayList<>(parameters));
        return this;
    }

    public ConnectionConfiguration build() {
        return new ConnectionConfiguration(name, type, keys);
    }
}
