/* Stand-in of the SolreVex host API, not the host: a connection's name, type and groups of parameters, each addressed as "group.name". */
package com.solrevex.connection.configuration;

import java.util.List;
import java.util.Map;

public class ConnectionConfiguration {
    private final String name;
    private final String type;
    private final Map<String, List<ConfigurationParameter>> keys;

    ConnectionConfiguration(String name, String type, Map<String, List<ConfigurationParameter>> keys) {
        this.name = name;
        this.type = type;
        this.keys = keys;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /** @return the parameters by group. */
    public Map<String, List<ConfigurationParameter>> getKeys() {
        return keys;
    }

    /** @return the parameter addressed as "group.name", or null. */
    public ConfigurationParameter getParameter(String fullKey) {
        for (Map.Entry<String, List<ConfigurationParameter>> group : keys.entrySet()) {
            for (ConfigurationParameter parameter : group.getValue()) {
                if (fullKey.equals(group.getKey() + "." + parameter.getName())) {
                    return parameter;
                }
            }
        }
        return null;
    }
}
