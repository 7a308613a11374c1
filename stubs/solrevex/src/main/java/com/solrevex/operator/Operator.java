/* Stand-in of the SolreVex host API, not the host: an operator with its ports, its metadata rules and the parameters the host sets. The host runs it by
 * calling doWork(). */
package com.solrevex.operator;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.Ports;
import com.solrevex.operator.ports.metadata.MDTransformer;
import com.solrevex.parameter.ParameterType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Operator {
    private final OperatorDescription description;
    private final Ports<InputPort> inputPorts = new Ports<>(InputPort::new);
    private final Ports<OutputPort> outputPorts = new Ports<>(OutputPort::new);
    private final MDTransformer transformer = new MDTransformer();
    private final Map<String, String> parameters = new HashMap<>();

    protected Operator(OperatorDescription description) {
        this.description = description;
    }

    public abstract void doWork() throws OperatorException;

    public OperatorDescription getOperatorDescription() {
        return description;
    }

    public Ports<InputPort> getInputPorts() {
        return inputPorts;
    }

    public Ports<OutputPort> getOutputPorts() {
        return outputPorts;
    }

    public MDTransformer getTransformer() {
        return transformer;
    }

    /** @return the parameters of this operator; subclasses add theirs to this new list. */
    public List<ParameterType> getParameterTypes() {
        return new ArrayList<>();
    }

    /** Sets a parameter, as the host does. */
    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    /** @return the value set, or else the default of the parameter's type (null without one). */
    public String getParameter(String key) {
        if (parameters.containsKey(key)) {
            return parameters.get(key);
        }
        for (ParameterType type : getParameterTypes()) {
            if (type.getKey().equals(key)) {
                return type.getDefaultValueAsString();
            }
        }
        return null;
    }

    public String getParameterAsString(String key) {
        return getParameter(key);
    }

    public boolean getParameterAsBoolean(String key) {
        return Boolean.parseBoolean(getParameter(key));
    }

    public long getParameterAsLong(String key) {
        return Long.parseLong(getParameter(key));
    }
}
