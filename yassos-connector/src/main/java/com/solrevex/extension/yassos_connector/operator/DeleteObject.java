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

import org.apache.commons.lang3.StringUtils;

/**
 * Deletes an object or generation thereof.
 */
public class DeleteObject extends Operator implements ConnectionSelectionProvider {

    /**
     * Parameters
     */
    public static final String PARAMETER_OBJECT_NAME = "name";
    public static final String PARAMETER_CONTAINER_NAME = "container_name";
    public static final String PARAMETER_OBJECT_VERSION = "version";

    /**
     * Common things
     */
    private ConnectionInformationSelector selector = new ConnectionInformationSelector(this, YassosAccountHandler.FULL_TYPE);

    /**
     * Call super
     * Initialize selector transformation rules
     */
    public DeleteObject(OperatorDescription description) {
        super(description);
        selector.makeDefaultPortTransformation();
        getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
    }

    /**
     * Obtains a client from the given account information and deletes the object or generation thereof
     */
    @Override
    public void doWork() throws OperatorException {
        ConnectionInformation connection = selector.getConnection();
        try (YassosConnectorClient client = YassosAccountHandler.getClient(connection, this)) {
            String accountName = YassosAccountHandler.getAccountName(connection, this);
            YassosAccountAuthProvider authProvider = YassosAccountHandler.getAuthProvider(connection, this);
            String containerName = getParameterAsString(PARAMETER_CONTAINER_NAME);
            String name = getParameterAsString(PARAMETER_OBJECT_NAME);
            String version = getParameterAsString(PARAMETER_OBJECT_VERSION);
            // Null means no version is given to the client; the parameter text says all versions
            // are then deleted.
            Integer ver = null;
            try {
                // A blank value leaves ver null; a non-numeric or out-of-int-range value such as
                // "abc" or "99999999999" stops the operator rather than deleting every version.
                ver = Integer.parseInt(version);
            } catch (NumberFormatException e) {
                if (StringUtils.isNotBlank(version)) {
                    throw new OperatorException(String.format("Failed to delete object. Reason: version '%s' is not a number", version), e);
                }
            }
            // The version is passed after the auth provider, which differs from the order used in
            // the other container calls.
            client.objectDeletion(accountName, containerName, authProvider, name, ver);
        } catch (ClientException | YassosConnectorException e) {
            throw new OperatorException(String.format("Failed to delete object. Reason: %s", e.getMessage()), e);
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
        parameterTypes.add(0, new ParameterTypeString(PARAMETER_OBJECT_NAME, "The name of the object to delete", false));
        parameterTypes.add(1, new ParameterTypeString(PARAMETER_CONTAINER_NAME, "The container name the object resides in", false));
        // Optional string, not an integer type; it is parsed in doWork, where blank means no
        // version and anything else non-numeric is an error.
        parameterTypes.add(2, new ParameterTypeString(PARAMETER_OBJECT_VERSION, "The version of the object to delete; if left blank, the all versions are deleted", true));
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
     * Intentionally a no-op; the selector is created once and never replaced.
     */
    @Override
    public void setConnectionSelector(ConnectionInformationSelector selector) {
        // do nothing
    }
}
