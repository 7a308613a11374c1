/* Stand-in of the SolreVex host API, not the host: an operator that hands its "input" port's object to write() and delivers the result on its "through" port. */
package com.solrevex.operator.io;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public abstract class AbstractWriter<T extends IOObject> extends Operator {
    private final InputPort inputPort = getInputPorts().createPort("input");
    private final OutputPort throughPort = getOutputPorts().createPort("through");
    private final Class<T> savedClass;

    protected AbstractWriter(OperatorDescription description, Class<T> savedClass) {
        super(description);
        this.savedClass = savedClass;
    }

    public abstract T write(T ioobject) throws OperatorException;

    @Override
    public void doWork() throws OperatorException {
        if (!savedClass.isInstance(inputPort.getData())) {
            throw new OperatorException("No " + savedClass.getSimpleName() + " on port 'input'");
        }
        throughPort.deliver(write(savedClass.cast(inputPort.getData())));
    }
}
