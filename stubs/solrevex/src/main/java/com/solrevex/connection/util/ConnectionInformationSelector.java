/* Stand-in of the SolreVex host API, not the host: gives an operator the connection the host handed it on its "connection" input port, and passes it
 * through to its "connection" output port. */
package com.solrevex.connection.util;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MDTransformationRule;

public class ConnectionInformationSelector {
    public static final String PORT_NAME = "connection";

    private final Operator operator;
    private final String connectionType;
    private final InputPort input;
    private final OutputPort output;

    public ConnectionInformationSelector(Operator operator, String connectionType) {
        this.operator = operator;
        this.connectionType = connectionType;
        this.input = operator.getInputPorts().createPort(PORT_NAME);
        this.output = operator.getOutputPorts().createPort(PORT_NAME);
    }

    /** Adds the rule that passes the connection from the input to the output port. */
    public void makeDefaultPortTransformation() {
        operator.getTransformer().addRule(this::passDataThrough);
    }

    /** @return the rule that refuses the operator without a connection of its selector's type. */
    public static MDTransformationRule makeConnectionCheckTransformation(Operator operator) {
        return () -> ((ConnectionSelectionProvider) operator).getConnectionSelector().getConnection();
    }

    /**
     * @return the connection on the input port
     * @throws OperatorException when there is none or it is not of this selector's type
     */
    public ConnectionInformation getConnection() throws OperatorException {
        Object data = input.getData();
        if (data == null) {
            throw new OperatorException("No connection on port '" + PORT_NAME + "'");
        }
        if (!(data instanceof ConnectionInformation)
                || !connectionType.equals(((ConnectionInformation) data).getConfiguration().getType())) {
            throw new OperatorException("The connection on port '" + PORT_NAME + "' is not of type '" + connectionType + "'");
        }
        return (ConnectionInformation) data;
    }

    public void passDataThrough() {
        output.deliver(input.getData());
    }
}
