/* Stand-in of the SolreVex host API, not the host: an input port, filled by the host. */
package com.solrevex.operator.ports;

public class InputPort {
    private final String name;
    private Object data;

    public InputPort(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void receive(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
