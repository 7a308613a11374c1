/*
 * Gives tests one local YassosServer with a single account, and builds connections and operators
 * the way the host would. url() starts the server on its first call, and every later call reuses
 * it, so connection() and any direct use of url() all reach the same server; synchronized keeps
 * two early callers from each starting one. connection() fills every basic parameter, whichever
 * auth method it is given, so a test only overrides the ones it varies.
 */
package com.solrevex.extension.yassos_connector;

import com.lanveto.yassos.stub.YassosServer;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.extension.yassos_connector.connection.YassosAccountHandler;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Function;

/**
 * Does the host's part in tests: starts the plug-in and the Yassos server stand-in, makes connections and operators.
 */
public final class TestHost {
    /**
     * ACCOUNT also serves as the user name for the credentials method, as connection() sets it
     * below.
     */
    public static final String ACCOUNT = "acme";
    public static final String TOKEN = "acme-token";
    public static final String PASSWORD = "acme-pass";
    private static YassosServer server;

    private TestHost() {
    }

    public static synchronized String url() {
        if (server == null) {
            try {
                // With 0 as the port, the URL depends on getPort() for the port actually in use.
                server = new YassosServer(0, "admin-token");
            } catch (IOException e) {
                // Rethrown unchecked so url() needs no throws clause and can be used in field
                // initializers, as OperatorsTest does.
                throw new UncheckedIOException(e);
            }
            server.addAccount(ACCOUNT, TOKEN, PASSWORD);
            server.start();
        }
        return "http://127.0.0.1:" + server.getPort();
    }

    /** A new yassos connection from the handler the plug-in registered, filled in for the stand-in server. */
    public static ConnectionInformation connection(String authMethod) {
        // Calling initPlugin here lets the registry lookup below work even when no test has loaded
        // the plug-in first.
        PluginInityassosConnector.initPlugin();
        ConnectionInformation connection = ConnectionHandlerRegistry.getInstance().getHandler(YassosAccountHandler.FULL_TYPE).createNewConnectionInformation("yassos");
        set(connection, YassosAccountHandler.PARAMETER_URL, url());
        set(connection, YassosAccountHandler.PARAMETER_ACCOUNT_NAME, ACCOUNT);
        set(connection, YassosAccountHandler.PARAMETER_ACCOUNT_AUTH_METHOD, authMethod);
        set(connection, YassosAccountHandler.PARAMETER_ACCOUNT_AUTH_TOKEN, TOKEN);
        set(connection, YassosAccountHandler.PARAMETER_ACCOUNT_AUTH_USER, ACCOUNT);
        set(connection, YassosAccountHandler.PARAMETER_ACCOUNT_AUTH_PASS, PASSWORD);
        return connection;
    }

    public static void set(ConnectionInformation connection, String parameter, String value) {
        // Parameters are addressed as group plus '.' plus name, such as 'basic.url'; value may be
        // null, which a test uses to clear the token.
        connection.getConfiguration().getParameter(YassosAccountHandler.GROUP_BASIC + "." + parameter).setValue(value);
    }

    /** An operator as the host makes it: the connection on its connection port and the given parameter pairs set. */
    public static <T extends Operator> T operator(Function<OperatorDescription, T> constructor, Object connection, String... parameters) {
        T operator = constructor.apply(new OperatorDescription("yassos_operator"));
        // The connection goes to the port named 'connection' as is, so tests can also pass null or
        // a foreign connection.
        operator.getInputPorts().getPortByName("connection").receive(connection);
        // parameters must be name/value pairs of even length: {"container_name", "x",
        // "versioning", "true"} sets two parameters.
        for (int i = 0; i < parameters.length; i += 2) {
            operator.setParameter(parameters[i], parameters[i + 1]);
        }
        return operator;
    }
}
