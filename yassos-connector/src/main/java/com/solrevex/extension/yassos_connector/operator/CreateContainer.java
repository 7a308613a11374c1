/*
 * Creates one container in a yassos account and reports the service's reply as a table. The
 * connection selector supplies the account connection. From it, doWork gets a client, the account
 * name and an auth provider through YassosAccountHandler, reads the container name and versioning
 * flag from the parameters, and sends them in a single containerCreation call.
 * CreateContainerToTableConverter turns the reply into a table, which is delivered on the exa port
 * after the selector has passed its data on. Client and connector errors stop the operator; an
 * IOException does not.
 */
package com.solrevex.extension.yassos_connector.operator;

import com.lanveto.yassos.client.YassosAccountAuthProvider;
import com.lanveto.yassos.client.error.ClientException;
import com.lanveto.yassos.client.response.ContainerResponse;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.Table;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.yassos_connector.connection.YassosAccountHandler;
import com.solrevex.extension.yassos_connector.connection.YassosConnectorClient;
import com.solrevex.extension.yassos_connector.error.YassosConnectorException;
import com.solrevex.extension.yassos_connector.util.CreateContainerToTableConverter;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;

import java.io.IOException;
import java.util.List;

/**
 * Creates a container.
 */
public class CreateContainer extends Operator implements ConnectionSelectionProvider {

    /**
     * Parameters
     */
    public static final String PARAMETER_CONTAINER_NAME = "container_name";
    public static final String PARAMETER_VERSIONING = "versioning";

    /**
     * Common things
     */
    public OutputPort exaOut = getOutputPorts().createPort("exa");
    /**
     * Built in a field initializer, which runs after the Operator constructor returns and before
     * the constructor body, so it is already set when the constructor configures it.
     */
    private ConnectionInformationSelector selector = new ConnectionInformationSelector(this, YassosAccountHandler.FULL_TYPE);

    /**
     * Call super
     * Initialize selector transformation rules
     */
    public CreateContainer(OperatorDescription description) {
        super(description);
        selector.makeDefaultPortTransformation();
        getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
    }

    /**
     * Obtains a client from the given account information, creates the container and returns details
     */
    @Override
    public void doWork() throws OperatorException {
        ConnectionInformation connection = selector.getConnection();
        // Starts as the converter's empty table. If an IOException is swallowed below before
        // convert runs, the port still receives a table with the converter's empty layout.
        Table result = CreateContainerToTableConverter.getEmptyTable();
        try (YassosConnectorClient client = YassosAccountHandler.getClient(connection, this)) {
            String accountName = YassosAccountHandler.getAccountName(connection, this);
            YassosAccountAuthProvider authProvider = YassosAccountHandler.getAuthProvider(connection, this);
            String containerName = getParameterAsString(PARAMETER_CONTAINER_NAME);
            boolean versioning = getParameterAsBoolean(PARAMETER_VERSIONING);
            ContainerResponse response = client.containerCreation(accountName, containerName, versioning, authProvider);
            result = CreateContainerToTableConverter.convert(response);
        } catch (ClientException | YassosConnectorException e) {
            // Client and connector failures both become one OperatorException whose text carries
            // the cause's message, with the original exception kept as the cause.
            throw new OperatorException(String.format("Failed to create container. Reason: %s", e.getMessage()), e);
        } catch (IOException e) {
            // ignored
        }
        // Reached only when no OperatorException was thrown, so output is delivered after a
        // successful call or after a swallowed IOException.
        selector.passDataThrough();
        exaOut.deliver(new IOTable(result));
    }

    /**
     * Add parameters
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> parameterTypes = super.getParameterTypes();
        // Inserting at index 0 and 1 puts the container name and versioning flag ahead of any
        // parameters the superclass supplies.
        parameterTypes.add(0, new ParameterTypeString(PARAMETER_CONTAINER_NAME, "The container name", false, false));
        parameterTypes.add(1, new ParameterTypeBoolean(PARAMETER_VERSIONING, "If versioning is enabled for this container", true, false));
        return parameterTypes;
    }

    /**
     * @return This connector operators' connection selector
     */
    @Override
    public ConnectionInformationSelector getConnectionSelector() {
        return selector;
    }

    /**
     * Ignoring the setter keeps the selector built with the operator, so getConnectionSelector
     * always returns that same instance.
     */
    @Override
    public void setConnectionSelector(ConnectionInformationSelector connectionInformationSelector) {
        // do nothing
    }
}
