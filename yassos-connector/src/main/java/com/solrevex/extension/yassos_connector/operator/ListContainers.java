/*
 * Lists the containers in the account behind the selected connection and delivers them as a table
 * on the exa port. The operator has no parameters of its own. The client, account name and auth
 * provider all come from YassosAccountHandler applied to the selector's connection. A single
 * containerList call fetches the reply, and ListContainersToTableConverter turns it into the
 * output table. The selector then passes its data on before the table is delivered.
 */
package com.solrevex.extension.yassos_connector.operator;

import com.lanveto.yassos.client.YassosAccountAuthProvider;
import com.lanveto.yassos.client.error.ClientException;
import com.lanveto.yassos.client.response.ContainersResponse;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.Table;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.yassos_connector.connection.YassosAccountHandler;
import com.solrevex.extension.yassos_connector.connection.YassosConnectorClient;
import com.solrevex.extension.yassos_connector.error.YassosConnectorException;
import com.solrevex.extension.yassos_connector.util.ListContainersToTableConverter;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;

import java.io.IOException;
import java.util.List;

/**
 * Collects the list of containers in a yassos account.
 */
public class ListContainers extends Operator implements ConnectionSelectionProvider {

    /**
     * Common things
     */
    public OutputPort exaOut = getOutputPorts().createPort("exa");
    /**
     * Created as a field initializer right after the Operator constructor returns, so it exists
     * before the constructor body configures it.
     */
    private ConnectionInformationSelector selector = new ConnectionInformationSelector(this, YassosAccountHandler.FULL_TYPE);

    /**
     * Call super
     * Initialize selector transformation rules
     */
    public ListContainers(OperatorDescription description) {
        super(description);
        selector.makeDefaultPortTransformation();
        getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
    }

    /**
     * Obtains a client from the given account information and adds all available containers to a table
     */
    @Override
    public void doWork() throws OperatorException {
        ConnectionInformation connection = selector.getConnection();
        // Pre-filled with the converter's empty table so that a swallowed IOException still leaves
        // a table to deliver.
        Table result = ListContainersToTableConverter.getEmptyTable();
        try (YassosConnectorClient client = YassosAccountHandler.getClient(connection, this)) {
            String accountName = YassosAccountHandler.getAccountName(connection, this);
            YassosAccountAuthProvider authProvider = YassosAccountHandler.getAuthProvider(connection, this);
            ContainersResponse response = client.containerList(accountName, authProvider);
            result = ListContainersToTableConverter.convert(response);
        } catch (ClientException | YassosConnectorException e) {
            // Client and connector errors stop the run here, so neither the pass-through nor the
            // delivery below happens.
            throw new OperatorException(String.format("Failed to list containers. Reason: %s", e.getMessage()), e);
        } catch (IOException e) {
            // ignored
        }
        selector.passDataThrough();
        exaOut.deliver(new IOTable(result));
    }

    /**
     * Add parameters
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        // No parameters are added, because the account comes entirely from the connection.
        return super.getParameterTypes();
    }

    /**
     * @return This connector operators' connection selector
     */
    @Override
    public ConnectionInformationSelector getConnectionSelector() {
        return selector;
    }

    /**
     * A no-op, so the selector created with this operator is never replaced.
     */
    @Override
    public void setConnectionSelector(ConnectionInformationSelector connectionInformationSelector) {
        // do nothing
    }
}
