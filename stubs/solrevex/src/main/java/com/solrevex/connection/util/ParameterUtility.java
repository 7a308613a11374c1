/* Stand-in of the SolreVex host API, not the host: helpers for building and validating connection parameters. */
package com.solrevex.connection.util;

import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConfigurationParameterBuilder;
import com.solrevex.connection.configuration.ConnectionConfiguration;

import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;

public final class ParameterUtility {
    public static final String ERROR_BLANK = "blank";

    private ParameterUtility() {
    }

    public static ConfigurationParameterBuilder getCPBuilder(String name) {
        return getCPBuilder(name, false);
    }

    public static ConfigurationParameterBuilder getCPBuilder(String name, boolean encrypted) {
        return new ConfigurationParameterBuilder(name, encrypted);
    }

    /** Reports a missing or blank value of "group.name" to the collector as {@link #ERROR_BLANK}. */
    public static void validateParameterValue(String group, String name, ConnectionConfiguration configuration, BiConsumer<String, String> errorCollector) {
        String key = group + "." + name;
        ConfigurationParameter parameter = configuration.getParameter(key);
        if (parameter == null || StringUtils.isBlank(parameter.getValue())) {
            errorCollector.accept(key, ERROR_BLANK);
        }
    }
}
