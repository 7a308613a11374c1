/*
 * Deletes one named container from a yassos account and delivers no table. YassosAccountHandler
 * derives the client, account name and auth provider from the selector's connection. Together with
 * the container_name parameter, these feed a single containerDeletion call, and the
 * try-with-resources block closes the client. Client or connector failures end the operator with
 * an OperatorException. An IOException is swallowed, so the operator then finishes normally.
 */
package com.solrevex.extension.yassos_connector.operator;

import com.lanveto.yassos.client.YassosAccountAuthProvider;
import com.lanveto.yassos.client.error.ClientException;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.yassos_connector.connection.YassosAccountHandler;
import com.solrevex.extension.yassos_connector.connection.YassosConnectorClient;
import com.solrevex.extension.yassos_connector.error.YassosConnectorException;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

import java.io.IOException;
import java.util.List;

/**
 * Deletes a container.
 */
public class DeleteContainer extends Operator implements ConnectionSelectionProvider {

    /**
     * Params
     */
    public static final String PARAMETER_CONTAINER_NAME = "container_name";

    /**
     * Common things
     */
    private ConnectionInformationSelector selector = new ConnectionInformationSelector(this, YassosAccountHandler.FULL_TYPE);

    /**
     * Call super
     * Initialize selector transformation rules
     */
    public DeleteContainer(OperatorDescription description) {
        // Field initializers, including the selector, run once this call returns, so the selector
        // is ready for the next line.
        super(description);
        selector.makeDefaultPortTransformation();
        getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
    }

    /**
     * Obtains a client from the given account information and deletes the container
     */
    @Override
    public void doWork() throws OperatorException {
        ConnectionInformation connection = selector.getConnection();
        try (YassosConnectorClient client = YassosAccountHandler.getClient(connection, this)) {
            String accountName = YassosAccountHandler.getAccountName(connection, this);
            YassosAccountAuthProvider authProvider = YassosAccountHandler.getAuthProvider(connection, this);
            String containerName = getParameterAsString(PARAMETER_CONTAINER_NAME);
            // Nothing is taken from this call; success is known only because no exception reached
            // the catch blocks.
            client.containerDeletion(accountName, containerName, authProvider);
        } catch (ClientException | YassosConnectorException e) {
            // Example: a cause whose message is "not found" yields "Failed to delete container.
            // Reason: not found", with the cause attached.
            throw new OperatorException(String.format("Failed to delete container. Reason: %s", e.getMessage()), e);
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * Add parameters
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> parameterTypes = super.getParameterTypes();
        // Index 0 lists the container name first, ahead of the inherited parameters.
        parameterTypes.add(0, new ParameterTypeString(PARAMETER_CONTAINER_NAME, "The container name", false, false));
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
     * A no-op, so the selector created with the operator stays the one wired into the port and
     * transformation rules in the constructor.
     */
    @Override
    public void setConnectionSelector(ConnectionInformationSelector connectionInformationSelector) {
        // do nothing
    }
}
