/* Stand-in of the SolreVex host API, not the host: the registry in which a plug-in registers its connection handlers and the host finds one by type. */
package com.solrevex.connection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ConnectionHandlerRegistry {
    private static final ConnectionHandlerRegistry INSTANCE = new ConnectionHandlerRegistry();
    private final Map<String, ConnectionHandler> handlers = new ConcurrentHashMap<>();

    private ConnectionHandlerRegistry() {
    }

    public static ConnectionHandlerRegistry getInstance() {
        return INSTANCE;
    }

    public void registerHandler(ConnectionHandler handler) {
        handlers.put(handler.getType(), handler);
    }

    /** @return the handler of the given type, or null when none is registered. */
    public ConnectionHandler getHandler(String type) {
        return handlers.get(type);
    }
}
