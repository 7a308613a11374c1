/* Stand-in of the SolreVex host API, not the host: an operator's input or output ports, by name. */
package com.solrevex.operator.ports;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public class Ports<P> {
    private final Function<String, P> factory;
    private final Map<String, P> ports = new LinkedHashMap<>();

    public Ports(Function<String, P> factory) {
        this.factory = factory;
    }

    public P createPort(String name) {
        P port = factory.apply(name);
        ports.put(name, port);
        return port;
    }

    /** @return the port of that name, or null. */
    public P getPortByName(String name) {
        return ports.get(name);
    }
}
