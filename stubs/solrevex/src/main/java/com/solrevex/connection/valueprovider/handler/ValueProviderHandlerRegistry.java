/* Stand-in of the SolreVex host API, not the host: gives a connection's parameter values; the host's value providers (secrets and the like) are not modelled. */
package com.solrevex.connection.valueprovider.handler;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.operator.Operator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ValueProviderHandlerRegistry {
    private static final ValueProviderHandlerRegistry INSTANCE = new ValueProviderHandlerRegistry();

    private ValueProviderHandlerRegistry() {
    }

    public static ValueProviderHandlerRegistry getInstance() {
        return INSTANCE;
    }

    /** @return every parameter's value under "group.name". */
    public Map<String, String> injectValues(ConnectionInformation connection, Operator operator, boolean onlyInjected) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, List<ConfigurationParameter>> group : connection.getConfiguration().getKeys().entrySet()) {
            for (ConfigurationParameter parameter : group.getValue()) {
                values.put(group.getKey() + "." + parameter.getName(), parameter.getValue());
            }
        }
        return values;
    }
}
