/* Stand-in of the SolreVex host API, not the host: a connection as the host hands it to an operator. */
package com.solrevex.connection;

import com.solrevex.connection.configuration.ConnectionConfiguration;

public class ConnectionInformation {
    private final ConnectionConfiguration configuration;

    ConnectionInformation(ConnectionConfiguration configuration) {
        this.configuration = configuration;
    }

    public ConnectionConfiguration getConfiguration() {
        return configuration;
    }
}
