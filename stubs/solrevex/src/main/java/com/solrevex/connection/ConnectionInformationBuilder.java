/* Stand-in of the SolreVex host API, not the host: builds a connection from its configuration. */
package com.solrevex.connection;

import com.solrevex.connection.configuration.ConnectionConfiguration;

public class ConnectionInformationBuilder {
    private final ConnectionConfiguration configuration;

    public ConnectionInformationBuilder(ConnectionConfiguration configuration) {
        this.configuration = configuration;
    }

    public ConnectionInformation build() {
        return new ConnectionInformation(configuration);
    }
}
