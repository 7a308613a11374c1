/* Stand-in of the SolreVex host API, not the host: an operator that delivers what read() returns on its "output" port. */
package com.solrevex.operator.io;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.MetaData;

public abstract class AbstractReader<T extends IOObject> extends Operator {
    private final OutputPort outputPort = getOutputPorts().createPort("output");
    private final Class<T> generatedClass;

    protected AbstractReader(OperatorDescription description, Class<T> generatedClass) {
        super(description);
        this.generatedClass = generatedClass;
    }

    public abstract T read() throws OperatorException;

    /** @return what is known of the result before it is read: by default, metadata of the reader's class. */
    public MetaData getGeneratedMetaData() throws OperatorException {
        return new MetaData(generatedClass);
    }

    @Override
    public void doWork() throws OperatorException {
        outputPort.deliver(read());
    }
}
