/* Stand-in of the SolreVex host API, not the host: an output port, holding what the operator delivers. */
package com.solrevex.operator.ports;

public class OutputPort {
    private final String name;
    private Object data;

    public OutputPort(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void deliver(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
