/*
 * Checks YassosAccountHandler through the entry points the host uses: registration by initPlugin,
 * the defaults of a new connection, validation, connection tests against the running server and
 * against refused URLs, and the auth provider and client built from a connection. Connections come
 * from TestHost, so every test uses the same server and account. The ListContainers instance only
 * fills the operator argument that the handler's static methods take.
 */
package com.solrevex.extension.yassos_connector.connection;

import static com.solrevex.extension.yassos_connector.TestHost.connection;
import static com.solrevex.extension.yassos_connector.TestHost.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanveto.yassos.stub.YassosServer;
import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.TestResult.ResultType;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.extension.yassos_connector.PluginInityassosConnector;
import com.solrevex.extension.yassos_connector.TestHost;
import com.solrevex.extension.yassos_connector.error.YassosConnectorException;
import com.solrevex.extension.yassos_connector.error.YassosConnectorRestException;
import com.solrevex.extension.yassos_connector.operator.ListContainers;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Set;

import org.junit.jupiter.api.Test;

class YassosAccountHandlerTest {
    private final Operator operator = new ListContainers(new OperatorDescription("list_containers"));

    /**
     * Returns the raw value of a basic-group parameter, which is null for a parameter with no
     * default, as the url check shows.
     */
    private static String value(ConnectionInformation connection, String parameter) {
        return connection.getConfiguration().getParameter(YassosAccountHandler.GROUP_BASIC + "." + parameter).getValue();
    }

    private static TestResult test(ConnectionInformation connection) {
        // The handler's test method takes a TestExecutionContext, so the connection is wrapped
        // first.
        return YassosAccountHandler.INSTANCE.test(new TestExecutionContext<>(connection));
    }

    @Test
    void initPluginRegistersTheHandlerThatMakesNewConnections() {
        PluginInityassosConnector.initPlugin();
        // The full type is the extension prefix plus 'yassos', and it is also what the new
        // configuration reports as its type.
        ConnectionHandler handler = ConnectionHandlerRegistry.getInstance().getHandler("yassos_connector:yassos");
        assertSame(YassosAccountHandler.INSTANCE, handler);
        ConnectionInformation connection = handler.createNewConnectionInformation("mine");
        assertEquals("yassos_connector:yassos", connection.getConfiguration().getType());
        // A fresh connection defaults to token auth and a read timeout of "0", has no URL, and
        // stores its password parameter encrypted.
        assertEquals("token", value(connection, "auth_method"));
        assertEquals("0", value(connection, "read_timeout"));
        assertNull(value(connection, "url"));
        assertTrue(connection.getConfiguration().getParameter("basic.auth_pass").isEncrypted());
    }

    @Test
    void validationNamesBlankUrlAndAccountNameAndPassesWhenSet() {
        ConnectionInformation connection = YassosAccountHandler.INSTANCE.createNewConnectionInformation("mine");
        ValidationResult failed = YassosAccountHandler.INSTANCE.validate(connection);
        assertEquals(ResultType.FAILURE, failed.getType());
        // A fresh connection lacks both URL and account name, so exactly those two keys fail; no
        // other basic parameter is reported.
        assertEquals(Set.of("basic.url", "basic.account_name"), failed.getParameterErrors().keySet());
        assertEquals(ResultType.SUCCESS, YassosAccountHandler.INSTANCE.validate(connection("token")).getType());
        // A null connection is not a failure; it yields ResultType.NONE.
        assertEquals(ResultType.NONE, YassosAccountHandler.INSTANCE.validate(null).getType());
    }

    @Test
    void connectionTestRefusesBadUrlsAndSucceedsAgainstTheServer() throws Exception {
        ConnectionInformation connection = connection("token");
        assertEquals(ResultType.SUCCESS, test(connection).getType());
        // Each pair is a bad URL and a word the failure message must contain: a blank URL, a
        // trailing slash on the working server URL, and a URL with no http scheme.
        for (String[] bad : new String[][] {{" ", "empty"}, {TestHost.url() + "/", "end with /"}, {"127.0.0.1:1", "protocol"}}) {
            set(connection, YassosAccountHandler.PARAMETER_URL, bad[0]);
            TestResult result = test(connection);
            assertEquals(ResultType.FAILURE, result.getType());
            assertTrue(result.getMessage().contains(bad[1]), result.getMessage());
        }
        int closedPort;
        // Binding to port 0 and closing the socket again yields a local port with nothing
        // listening, so this case fails on the connection itself, not on the URL's form.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        set(connection, YassosAccountHandler.PARAMETER_URL, "http://127.0.0.1:" + closedPort);
        assertEquals(ResultType.FAILURE, test(connection).getType());
    }

    @Test
    void tokenMethodGivesTheConfiguredToken() throws Exception {
        assertEquals(TestHost.TOKEN, YassosAccountHandler.getAuthProvider(connection("token"), this.operator).getHeaderValue());
        assertEquals(TestHost.ACCOUNT, YassosAccountHandler.getAccountName(connection("token"), this.operator));
    }

    @Test
    void credentialsMethodExchangesUserAndPasswordForTheToken() throws Exception {
        ConnectionInformation connection = connection("credentials");
        set(connection, YassosAccountHandler.PARAMETER_ACCOUNT_AUTH_TOKEN, null);
        assertEquals(TestHost.TOKEN, YassosAccountHandler.getAuthProvider(connection, this.operator).getHeaderValue());
        set(connection, YassosAccountHandler.PARAMETER_ACCOUNT_AUTH_PASS, "wrong");
        // A wrong password surfaces as the REST exception subtype, not as a plain connector
        // exception.
        assertThrows(YassosConnectorRestException.class, () -> YassosAccountHandler.getAuthProvider(connection, this.operator));
    }

    @Test
    void unknownMethodIsRefusedNamingIt() {
        // An auth method the handler does not know is refused, and the message quotes it.
        YassosConnectorException e = assertThrows(YassosConnectorException.class, () -> YassosAccountHandler.getAuthProvider(connection("oauth"), this.operator));
        assertTrue(e.getMessage().contains("'oauth'"));
        // A null operator is refused even when the connection is valid.
        assertThrows(YassosConnectorException.class, () -> YassosAccountHandler.getClient(connection("token"), null));
    }

    @Test
    void clientWithTimeoutsReachesTheServer() throws Exception {
        ConnectionInformation connection = connection("token");
        set(connection, YassosAccountHandler.PARAMETER_CONNECT_TIMEOUT, "5");
        set(connection, YassosAccountHandler.PARAMETER_READ_TIMEOUT, "5");
        set(connection, YassosAccountHandler.PARAMETER_WRITE_TIMEOUT, "5");
        // The client is AutoCloseable, so try-with-resources closes it after the info call.
        try (YassosConnectorClient client = YassosAccountHandler.getClient(connection, this.operator)) {
            assertEquals(YassosServer.VERSION, client.getInfo().getData().getVersion());
        }
    }
}
