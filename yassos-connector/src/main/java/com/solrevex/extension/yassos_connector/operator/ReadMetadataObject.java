/*
 * Reads the metadata of one object in a yassos container and delivers it as a table on the exa
 * port. The version is either a chosen one or, when the version text is blank, none. doWork
 * gathers the container, object name and version text from the parameters and turns the version
 * text into an Integer or null. It then calls objectMetaDataRetrieval with the account name and
 * auth provider from YassosAccountHandler. The reply maps each key to a list of values, and
 * ObjectMetadataToTableConverter turns it into the output table before the selector passes its
 * data on.
 */
package com.solrevex.extension.yassos_connector.operator;

import com.lanveto.yassos.client.YassosAccountAuthProvider;
import com.lanveto.yassos.client.error.ClientException;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.Table;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.yassos_connector.connection.YassosAccountHandler;
import com.solrevex.extension.yassos_connector.connection.YassosConnectorClient;
import com.solrevex.extension.yassos_connector.error.YassosConnectorException;
import com.solrevex.extension.yassos_connector.util.ObjectMetadataToTableConverter;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Read an objects metadata.
 */
public class ReadMetadataObject extends Operator implements ConnectionSelectionProvider {

    /**
     * Parameters
     */
    public static final String PARAMETER_OBJECT_NAME = "name";
    public static final String PARAMETER_CONTAINER_NAME = "container_name";
    public static final String PARAMETER_OBJECT_VERSION = "version";

    /**
     * Common things
     */
    public OutputPort exaOut = getOutputPorts().createPort("exa");
    /**
     * Created by a field initializer before the constructor body configures it.
     */
    private ConnectionInformationSelector selector = new ConnectionInformationSelector(this, YassosAccountHandler.FULL_TYPE);

    /**
     * Call super
     * Initialize selector transformation rules
     */
    public ReadMetadataObject(OperatorDescription description) {
        super(description);
        selector.makeDefaultPortTransformation();
        getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
    }

    /**
     * Obtains a client from the given account information and
     * retrieves the metadata of the object or generation thereof
     */
    @Override
    public void doWork() throws OperatorException {
        ConnectionInformation connection = selector.getConnection();
        // Remains the empty table if an IOException is swallowed before convert runs, so delivery
        // still has a table.
        Table result = ObjectMetadataToTableConverter.getEmptyTable();
        try (YassosConnectorClient client = YassosAccountHandler.getClient(connection, this)) {
            String accountName = YassosAccountHandler.getAccountName(connection, this);
            YassosAccountAuthProvider authProvider = YassosAccountHandler.getAuthProvider(connection, this);
            String containerName = getParameterAsString(PARAMETER_CONTAINER_NAME);
            String name = getParameterAsString(PARAMETER_OBJECT_NAME);
            String version = getParameterAsString(PARAMETER_OBJECT_VERSION);
            // Integer rather than int so that null can mean no version. Example: "3" gives 3, and
            // "  " makes parseInt throw, but the blank check lets it pass, leaving null.
            Integer ver = null;
            try {
                // Blank text leaves ver null, so the latest version is read; non-numeric or
                // overflowing text, for example "1.0", stops the operator.
                ver = Integer.parseInt(version);
            } catch (NumberFormatException e) {
                // Example: version "abc" yields "Failed to read object metadata. Reason: version
                // 'abc' is not a number", with the parse error as cause.
                if (StringUtils.isNotBlank(version)) {
                    throw new OperatorException(String.format("Failed to read object metadata. Reason: version '%s' is not a number", version), e);
                }
            }
            // Each metadata key may carry several values, hence a list per key.
            Map<String,List<String>> response = client.objectMetaDataRetrieval(accountName, containerName, authProvider, name, ver);
            result = ObjectMetadataToTableConverter.convert(response);
        } catch (ClientException | YassosConnectorException e) {
            // Client and connector failures end the run here, before pass-through and delivery.
            throw new OperatorException(String.format("Failed to read object metadata. Reason: %s", e.getMessage()), e);
        } catch (IOException e) {
            // ignored
        }
        // Reached only when no OperatorException was thrown.
        selector.passDataThrough();
        exaOut.deliver(new IOTable(result));
    }

    /**
     * Add parameters
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> parameterTypes = super.getParameterTypes();
        // Insertion at 0 to 2 orders object name, container and version before the inherited
        // parameters. These use the three-argument constructor, unlike the four-argument form in
        // the other operators.
        parameterTypes.add(0, new ParameterTypeString(PARAMETER_OBJECT_NAME, "The name of the object to read metadata", false));
        parameterTypes.add(1, new ParameterTypeString(PARAMETER_CONTAINER_NAME, "The container name the object resides in", false));
        parameterTypes.add(2, new ParameterTypeString(PARAMETER_OBJECT_VERSION, "The version of the object to read metadata; if left blank, the latest available is read", true));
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
     * A no-op, so the selector built with the operator is never replaced.
     */
    @Override
    public void setConnectionSelector(ConnectionInformationSelector selector) {
        // do nothing
    }
}
