/*
 * Stores an incoming IOObject as a named object in a Yassos container, using a client obtained
 * from the selected connection, and returns the same object unchanged. write reads the name, the
 * container and two optional deletion settings, turns the deletion settings into nullable values,
 * and hands everything to storeIOO. The selector supplies the connection and, after a successful
 * store, passes the connection data through. Client errors and unparseable dates become
 * OperatorExceptions.
 */
package com.solrevex.extension.yassos_connector.operator;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.ConnectionInformationSelector;
import com.solrevex.connection.util.ConnectionSelectionProvider;
import com.solrevex.extension.yassos_connector.connection.YassosAccountHandler;
import com.solrevex.extension.yassos_connector.connection.YassosConnectorClient;
import com.solrevex.extension.yassos_connector.error.YassosConnectorException;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.io.AbstractWriter;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDateTimeString;
import com.solrevex.parameter.ParameterTypeLong;
import com.solrevex.parameter.ParameterTypeString;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WriteObject extends AbstractWriter<IOObject> implements ConnectionSelectionProvider {

    public static final String PARAMETER_OBJECT_NAME = "name";
    public static final String PARAMETER_CONTAINER_NAME = "container_name";
    public static final String PARAMETER_DELETE_AFTER = "delete_after";
    public static final String PARAMETER_DELETE_AT = "delete_at";

    /**
     * Created once per operator and never replaced, because setConnectionSelector ignores its
     * argument.
     */
    private ConnectionInformationSelector selector = new ConnectionInformationSelector(this, YassosAccountHandler.FULL_TYPE);

    public WriteObject(OperatorDescription description) {
        super(description, IOObject.class);

        // Connection selector
        selector.makeDefaultPortTransformation();
        // Adds a rule that checks the connection during metadata transformation, so a missing or
        // wrong connection shows up before execution.
        getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
    }

    @Override
    public IOObject write(IOObject ioobject) throws OperatorException {
        // Get connection
        ConnectionInformation connection = selector.getConnection();

        // Only positive values are passed on
        long deleteAfterParam = getParameterAsLong(PARAMETER_DELETE_AFTER);
        Long deleteAfter = null;
        // The parameter defaults to -1, so zero, the default and any negative value all send null.
        // For example, -1 gives null and 3600 gives 3600.
        if (deleteAfterParam >= 1) {
            deleteAfter = deleteAfterParam;
        }

        String deleteAtParam = getParameterAsString(PARAMETER_DELETE_AT);
        Long deleteAt = null;
        if (StringUtils.isNotBlank(deleteAtParam)) {
            // Parse into epoch seconds
            try {
                // Instant.from needs an offset or zone in the text, so a local date-time without
                // one fails here like a malformed string. The parse exception is a
                // DateTimeException too.
                Instant instant = Instant.from(DateTimeFormatter.ISO_DATE_TIME.parse(deleteAtParam));
                // Integer division truncates to whole seconds. For example,
                // 2011-12-03T10:15:30+01:00 becomes 1322903730.
                deleteAt = instant.toEpochMilli()/1000;
            } catch (DateTimeException e) {
                throw new OperatorException(String.format("Failed to parse delete at. Reason: %s", e.getMessage()), e);
            }
        }

        // Get client from connection and store the IOO
        try (
            YassosConnectorClient client = YassosAccountHandler.getClient(connection, this);
        ) {
            // Both deletion values are passed to the client even when both are set.
            client.storeIOO(connection, this, getParameterAsString(PARAMETER_OBJECT_NAME), getParameterAsString(PARAMETER_CONTAINER_NAME), deleteAfter, deleteAt, ioobject);
        } catch (YassosConnectorException e) {
            throw new OperatorException(String.format("Failed to write object. Reason: %s", e.getMessage()), e);
        } catch (IOException e) {
            // Ignored
        }

        // We simply pass the object
        selector.passDataThrough();
        // Reached after a successful store, or after an IOException, which the catch above
        // swallows. A YassosConnectorException leaves before the data is passed through.
        return ioobject;
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> parameterTypes = super.getParameterTypes();
        parameterTypes.add(0, new ParameterTypeString(PARAMETER_OBJECT_NAME, "The name of the object to retrieve", false));
        parameterTypes.add(1, new ParameterTypeString(PARAMETER_CONTAINER_NAME, "The container name the object resides in", false));
        // The range allows any long, and the -1 default means "not set".
        parameterTypes.add(2, new ParameterTypeLong(PARAMETER_DELETE_AFTER, "Optional time in seconds when this object is automatically deleted", Long.MIN_VALUE, Long.MAX_VALUE, -1, true));
        // Uses the same ISO_DATE_TIME format that write uses to parse the value.
        parameterTypes.add(3, new ParameterTypeDateTimeString(PARAMETER_DELETE_AT, "Optional date and time when this object is automatically deleted, e.g., 2011-12-03T10:15:30+01:00[Europe/Paris]); delete after takes precedence over this", true, true, DateTimeFormatter.ISO_DATE_TIME));
        return parameterTypes;
    }

    @Override
    public ConnectionInformationSelector getConnectionSelector() {
        return selector;
    }

    @Override
    public void setConnectionSelector(ConnectionInformationSelector selector) {
    }

}
