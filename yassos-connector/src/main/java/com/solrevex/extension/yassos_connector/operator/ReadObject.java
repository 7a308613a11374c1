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
import com.solrevex.operator.io.AbstractReader;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;

import java.io.IOException;
import java.util.List;

/**
 * This class contains all functionality for reading a single object. The object is identified by its name, container
 * name, and optionally a version. The result of the operation is an IOObject. For this operation, a connection is required.
 */
public class ReadObject extends AbstractReader<IOObject> implements ConnectionSelectionProvider {

    /**
     * Parameter name of the object name.
     */
    public static final String PARAMETER_OBJECT_NAME = "name";
    /**
     * Parameter name of the container name.
     */
    public static final String PARAMETER_CONTAINER_NAME = "container_name";
    /**
     * Parameter name of the version.
     */
    public static final String PARAMETER_OBJECT_VERSION = "version";
    /**
     * Parameter name of the caching feature.
     */
    public static final String PARAMETER_FILE_CACHING = "file_caching";

    /**
     * The selector is created once with the operator and is never replaced, because
     * setConnectionSelector ignores its argument.
     */
    private ConnectionInformationSelector selector = new ConnectionInformationSelector(this, YassosAccountHandler.FULL_TYPE);

    /**
     * Constructor for initializing the read operator by {@link OperatorDescription} specifics. Additionally, the
     * connection selector is initiated, i.e., which connections can be selected or non-used connection can be passed through
     * as inputs.
     *
     * @param description The way the operator is described.
     * @see AbstractReader#AbstractReader
     */
    public ReadObject(OperatorDescription description) {
        super(description, IOObject.class);

        // Both rules must be registered in the constructor so that the connection port is checked
        // and passed through during metadata transformation, before any execution happens.
        selector.makeDefaultPortTransformation();
        getTransformer().addRule(ConnectionInformationSelector.makeConnectionCheckTransformation(this));
    }

    /**
     * Retrieves the metadata of the object from the Yassos by taking the connection details, container name, and object
     * name along with the version for making the exact identification of the object.
     *
     * @return the {@link MetaData} containing the object metadata.
     */
    @Override
    public MetaData getGeneratedMetaData() throws OperatorException {
        // The same selector connection and the same parameters as in read() are used, so the
        // metadata describes the object that would be read.
        ConnectionInformation connection = selector.getConnection();
        try (
                YassosConnectorClient client = YassosAccountHandler.getClient(connection, this);
        ) {
            // The version is read as a string and may be blank; the parameter description says a
            // blank version selects the latest available object.
            return client.retrieveMetadata(connection, this, getParameter(PARAMETER_CONTAINER_NAME), getParameter(PARAMETER_OBJECT_NAME), getParameterAsString(PARAMETER_OBJECT_VERSION));
        } catch (YassosConnectorException | NumberFormatException e) {
            // Client errors and a non-numeric version abort metadata generation. An IOException,
            // which can come from closing the client, falls back to the reader's default metadata.
            throw new OperatorException(String.format("Failed to read object's meta data. Reason: %s", e.getMessage()), e);
        } catch (IOException e) {
            // Fall back to the default meta data
            return super.getGeneratedMetaData();
        }
    }

    /**
     * Reads the object from Yassos by taking the connection details, container name, and object name along with the
     * version for making the exact identification of the object.
     *
     * @return the {@link IOObject} containing the object.
     */
    @Override
    public IOObject read() throws OperatorException {
        // The client is opened per call and closed by try-with-resources, so no connection state
        // survives between executions.
        ConnectionInformation connection = selector.getConnection();
        try (
                YassosConnectorClient client = YassosAccountHandler.getClient(connection, this);
        ) {
            String name = getParameterAsString(PARAMETER_OBJECT_NAME);
            String containerName = getParameterAsString(PARAMETER_CONTAINER_NAME);
            String version = getParameterAsString(PARAMETER_OBJECT_VERSION);
            boolean fileCaching = getParameterAsBoolean(PARAMETER_FILE_CACHING);
            selector.passDataThrough();
            // With file caching on, a locally cached copy matched by sha256 checksum may be
            // returned instead of a fresh download.
            return client.retrieveIOO(connection, this, name, containerName, version, fileCaching);
        } catch (YassosConnectorException | NumberFormatException | IOException e) {
            // Client failures, a non-numeric version and a failed close of the client become an
            // OperatorException carrying the reason, so the process stops with a readable reason.
            throw new OperatorException(String.format("Failed to read object. Reason: %s", e.getMessage()), e);
        }
    }

    /**
     * Defines the parameters necessary for identifying the object. The object's name and container's name must be
     * specified. The version and file caching are optional.
     *
     * @return the {@link List} order defines the position
     */
    @Override
    public List<ParameterType> getParameterTypes() {
        // Indices 0 to 3 put these four parameters ahead of those inherited from the reader, which
        // keeps this order in the parameter panel.
        List<ParameterType> parameterTypes = super.getParameterTypes();
        parameterTypes.add(0, new ParameterTypeString(PARAMETER_OBJECT_NAME, "The name of the object to retrieve", false));
        parameterTypes.add(1, new ParameterTypeString(PARAMETER_CONTAINER_NAME, "The container name the object resides in", false));
        parameterTypes.add(2, new ParameterTypeString(PARAMETER_OBJECT_VERSION, "The version of the object to retrieve; if left blank, the latest available is retrieved", true));
        parameterTypes.add(3, new ParameterTypeBoolean(PARAMETER_FILE_CACHING, "To enable optional file caching. When enabled, before an object is downloaded, a simple cache is checked via sha256 checksum if that object already exists locally. This cache can grow large and is cleaned up only on engine shutdown. It resides in Java's default location named 'yassos-cache'. If disabled, objects are always downloaded.", true));
        return parameterTypes;
    }

    /**
     * Returns the connection information selector.
     *
     * @return the connection information selector
     * @see ConnectionSelectionProvider
     */
    @Override
    public ConnectionInformationSelector getConnectionSelector() {
        // The same instance is returned on every call, so the port rules set up in the constructor
        // stay attached to it.
        return selector;
    }

    /**
     * Kept empty by intention.
     * @param selector the provided connection information selector
     */
    @Override
    public void setConnectionSelector(ConnectionInformationSelector selector) {
    }
}
