/*
 * Lists the objects in one container of a yassos account, filtered by prefix and the latest flag
 * and sorted as chosen, and delivers them as a table on the exa port. doWork reads the container
 * name, prefix and two category parameters. It maps each category string to the client library's
 * ContainerContentsOrderBy or ContainerContentsOrderDirection enum. It then passes everything,
 * with the account name and auth provider from YassosAccountHandler, to one containerContents
 * call. ListContentsToTableConverter turns the reply into the output table. The string constants
 * tie getParameterTypes to the switch statements, so a choice offered in one must be matched in
 * the other.
 */
package com.solrevex.extension.yassos_connector.operator;

import com.lanveto.yassos.client.YassosAccountAuthProvider;
import com.lanveto.yassos.client.error.ClientException;
import com.lanveto.yassos.client.request.ContainerContentsOrderBy;
import com.lanveto.yassos.client.request.ContainerContentsOrderDirection;
import com.lanveto.yassos.client.response.ContainerContentsResponse;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.table.Table;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.yassos_connector.connection.YassosAccountHandler;
import com.solrevex.extension.yassos_connector.connection.YassosConnectorClient;
import com.solrevex.extension.yassos_connector.error.YassosConnectorException;
import com.solrevex.extension.yassos_connector.util.ListContentsToTableConverter;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeString;

import java.io.IOException;
import java.util.List;

/**
 * Collects the list of contents in a container.
 */
public class ListContents extends Operator implements ConnectionSelectionProvider {

    /**
     * Parameters
     */
    public static final String PARAMETER_CONTAINER_NAME = "container_name";
    public static final String PARAMETER_PREFIX = "prefix";
    public static final String PARAMETER_LATEST = "latest";
    public static final String PARAMETER_ORDER_BY = "order_by";
    public static final String PARAMETER_ORDER_DIRECTION = "order_direction";

    /**
     * Parameter values for parameters that accept a non-numeric, non-boolean value
     */
    public static final String PARAMETER_ORDER_BY_VALUE_NAME = "name";
    /**
     * These strings are both the choices in the order_by category and the case labels in doWork.
     * Adding a choice also needs a new case, or that choice falls to the default NAME ordering.
     */
    public static final String PARAMETER_ORDER_BY_VALUE_VERSION = "version";
    public static final String PARAMETER_ORDER_BY_VALUE_CREATED_AT = "created_at";
    public static final String PARAMETER_ORDER_BY_VALUE_UPDATED_AT = "updated_at";
    public static final String PARAMETER_ORDER_BY_VALUE_DELETE_AT = "delete_at";
    /**
     * Direction choices; index 0, asc, is the category default.
     */
    public static final String PARAMETER_ORDER_DIRECTION_VALUE_ASC = "asc";
    public static final String PARAMETER_ORDER_DIRECTION_VALUE_DESC = "desc";

    /**
     * Common things
     */
    public OutputPort exaOut = getOutputPorts().createPort("exa");
    /**
     * A field initializer, so it is set before the constructor body calls
     * makeDefaultPortTransformation on it.
     */
    private ConnectionInformationSelector selector = new ConnectionInformationSelector(this, YassosAccountHandler.FULL_TYPE);

    /**
     * Call super
     * Initialize selector transformation rules
     */
    public ListContents(OperatorDescription description) {
        super(description);
        selector.makeDefaultPortTransformation();
        getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
    }

    /**
     * Obtains a client from the given account information and container name and adds all available contents to a table
     */
    @Override
    public void doWork() throws OperatorException {
        ConnectionInformation connection = selector.getConnection();
        // Stays the empty table if an IOException is swallowed before convert runs, so delivery
        // below always has a table.
        Table result = ListContentsToTableConverter.getEmptyTable();
        try (YassosConnectorClient client = YassosAccountHandler.getClient(connection, this)) {
            String accountName = YassosAccountHandler.getAccountName(connection, this);
            YassosAccountAuthProvider authProvider = YassosAccountHandler.getAuthProvider(connection, this);
            String containerName = getParameterAsString(PARAMETER_CONTAINER_NAME);
            // Handed to the client unchanged; no slash or blank check is made here.
            String prefix = getParameterAsString(PARAMETER_PREFIX);
            ContainerContentsOrderBy orderBy;
            // Example: "created_at" selects CREATED_AT. Any string without its own case lands on
            // the default and yields NAME, the same as "name".
            switch (getParameterAsString(PARAMETER_ORDER_BY)) {
                case PARAMETER_ORDER_BY_VALUE_VERSION:
                    orderBy = ContainerContentsOrderBy.VERSION;
                    break;
                case PARAMETER_ORDER_BY_VALUE_CREATED_AT:
                    orderBy = ContainerContentsOrderBy.CREATED_AT;
                    break;
                case PARAMETER_ORDER_BY_VALUE_UPDATED_AT:
                    orderBy = ContainerContentsOrderBy.UPDATED_AT;
                    break;
                case PARAMETER_ORDER_BY_VALUE_DELETE_AT:
                    orderBy = ContainerContentsOrderBy.DELETE_AT;
                    break;
                case PARAMETER_ORDER_BY_VALUE_NAME:
                default:
                    orderBy = ContainerContentsOrderBy.NAME;
                    break;
            }
            ContainerContentsOrderDirection orderDirection;
            // Only "desc" gives DESC; "asc" and every other string fall through to ASC.
            switch (getParameterAsString(PARAMETER_ORDER_DIRECTION)) {
                case PARAMETER_ORDER_DIRECTION_VALUE_DESC:
                    orderDirection = ContainerContentsOrderDirection.DESC;
                    break;
                case PARAMETER_ORDER_DIRECTION_VALUE_ASC:
                default:
                    orderDirection = ContainerContentsOrderDirection.ASC;
                    break;
            }
            // Arguments are positional: prefix, the latest flag, order field, direction, then the
            // auth provider.
            ContainerContentsResponse response = client.containerContents(accountName, containerName, prefix, getParameterAsBoolean(PARAMETER_LATEST), orderBy, orderDirection, authProvider);
            result = ListContentsToTableConverter.convert(response);
        } catch (ClientException | YassosConnectorException e) {
            // Wraps client and connector failures with the cause's message and keeps the cause.
            throw new OperatorException(String.format("Failed to list contents. Reason: %s", e.getMessage()), e);
        } catch (IOException e) {
            // ignored
        }
        // Reached after success or a swallowed IOException; in the latter case result may still be
        // the empty table.
        selector.passDataThrough();
        exaOut.deliver(new IOTable(result));
    }

    /**
     * Add parameters
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> parameterTypes = super.getParameterTypes();
        // Indices 0 to 2 put container, prefix and latest ahead of the inherited parameters, while
        // the two categories below are appended after them.
        parameterTypes.add(0, new ParameterTypeString(PARAMETER_CONTAINER_NAME, "The container name the object resides in", false, false));
        parameterTypes.add(1, new ParameterTypeString(PARAMETER_PREFIX, "Optional prefix which should start with a leading slash, e.g., /myfolder/sub/files-", true, false));
        parameterTypes.add(2, new ParameterTypeBoolean(PARAMETER_LATEST, "The version of the object to retrieve; if left blank, the latest available is retrieved", true, false));
        // Default index 0 preselects "name", matching the switch's default branch.
        ParameterTypeCategory orderBy = new ParameterTypeCategory(PARAMETER_ORDER_BY, "order by", new String[] {
            PARAMETER_ORDER_BY_VALUE_NAME, PARAMETER_ORDER_BY_VALUE_VERSION, PARAMETER_ORDER_BY_VALUE_CREATED_AT,
            PARAMETER_ORDER_BY_VALUE_UPDATED_AT, PARAMETER_ORDER_BY_VALUE_DELETE_AT
        }, 0);
        orderBy.setOptional(false);
        orderBy.setExpert(false);
        parameterTypes.add(orderBy);
        // Default index 0 preselects "asc", which is also what the switch uses for any unmatched
        // value.
        ParameterTypeCategory orderDirection = new ParameterTypeCategory(PARAMETER_ORDER_DIRECTION, "order direction", new String[] {
            PARAMETER_ORDER_DIRECTION_VALUE_ASC, PARAMETER_ORDER_DIRECTION_VALUE_DESC
        }, 0);
        orderDirection.setOptional(false);
        orderDirection.setExpert(false);
        parameterTypes.add(orderDirection);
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
     * A no-op, so the constructor-wired selector is never replaced.
     */
    @Override
    public void setConnectionSelector(ConnectionInformationSelector connectionInformationSelector) {
        // do nothing
    }
}
