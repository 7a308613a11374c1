/* Stand-in of the SolreVex host API, not the host: an operator that takes a connection through a selector. */
package com.solrevex.connection.util;

public interface ConnectionSelectionProvider {

    ConnectionInformationSelector getConnectionSelector();

    void setConnectionSelector(ConnectionInformationSelector selector);
}
