package com.solrevex.extension.yassos_connector.connection;

import com.lanveto.yassos.client.YassosAccountAuthProvider;
import com.lanveto.yassos.client.YassosAccountTokenAuthProvider;
import com.lanveto.yassos.client.YassosHttpClient;
import com.lanveto.yassos.client.YassosInteractiveBasicAuthProvider;
import com.lanveto.yassos.client.error.ClientException;
import com.lanveto.yassos.client.response.AccountResponse;
import com.lanveto.yassos.client.response.InfoResponse;
import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.connection.util.ParameterUtility;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;
import com.solrevex.connection.valueprovider.handler.ValueProviderHandlerRegistry;
import com.solrevex.extension.yassos_connector.error.YassosConnectorException;
import com.solrevex.extension.yassos_connector.error.YassosConnectorRestException;
import com.solrevex.extension.yassos_connector.util.AssertUtility;
import com.solrevex.operator.Operator;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;

/**
 * Handler that deals with yassos type connections.
 *
 */
public enum YassosAccountHandler implements ConnectionHandler {
	/**
	 * Single enum constant makes the handler a process-wide singleton with no mutable state.
	 */
	INSTANCE;

    /** The type of yassos connections that can be handled by this handler */
    public static final String CONNECTION_TYPE = "yassos";

    /** The full type of yassos connections that can be handled by this handler */
    public static final String FULL_TYPE = "yassos_connector:yassos";

    /** Parameter group for general yassos settings */
    public static final String GROUP_BASIC = "basic";

    /** The parameter name for {@link #GROUP_BASIC} in regards to yassos url to be accessed */
    public static final String PARAMETER_URL = "url";

    /** The parameter name for {@link #GROUP_BASIC} in regards to connection timeout */
    public static final String PARAMETER_CONNECT_TIMEOUT = "connect_timeout";

    /** The parameter name for {@link #GROUP_BASIC} in regards to read timeout */
    public static final String PARAMETER_READ_TIMEOUT = "read_timeout";

    /** The parameter name for {@link #GROUP_BASIC} in regards to write timeout */
    public static final String PARAMETER_WRITE_TIMEOUT = "write_timeout";

    //// **** Account **** ////

    /** The parameter name for {@link #GROUP_BASIC} in regards to auth method */
    public static final String PARAMETER_ACCOUNT_AUTH_METHOD = "auth_method";

    /** Property value for {@link #PARAMETER_ACCOUNT_AUTH_METHOD} */
    public static final String PARAMETER_ACCOUNT_AUTH_METHOD_VALUE_TOKEN = "token";

    /** Property value for {@link #PARAMETER_ACCOUNT_AUTH_METHOD} */
    public static final String PARAMETER_ACCOUNT_AUTH_METHOD_VALUE_CREDENTIALS = "credentials";

    /** The parameter name for {@link #GROUP_BASIC} in regards to auth username */
    public static final String PARAMETER_ACCOUNT_AUTH_USER = "auth_user";

    /** The parameter name for {@link #GROUP_BASIC} in regards to auth password */
    public static final String PARAMETER_ACCOUNT_AUTH_PASS = "auth_pass";

    /** The parameter name for {@link #GROUP_BASIC} in regards to auth token */
    public static final String PARAMETER_ACCOUNT_AUTH_TOKEN = "auth_token";

	/** The parameter name for {@link #GROUP_BASIC} in regards to yassos account name */
    public static final String PARAMETER_ACCOUNT_NAME = "account_name";

    /** Message if no operator is provided */
    private static final String OPERATOR_CANNOT_BE_NULL = "'operator' cannot be null";

    /** Message if no connection is provided */
    private static final String CONNECTION_CANNOT_BE_NULL = "'connection' cannot be null";

    @Override
    public String getType() {
        return FULL_TYPE;
    }

    @Override
    public ConnectionInformation createNewConnectionInformation(String name) {
        ConnectionConfigurationBuilder configBuilder = new ConnectionConfigurationBuilder(name, FULL_TYPE);
        List<ConfigurationParameter> parameters = new ArrayList<>();

        //// **** Account **** ////

        // Call url
        parameters.add(ParameterUtility.getCPBuilder(PARAMETER_URL).build());

        // Auth method
        parameters.add(ParameterUtility.getCPBuilder(PARAMETER_ACCOUNT_AUTH_METHOD)
                .withValue(PARAMETER_ACCOUNT_AUTH_METHOD_VALUE_TOKEN)
                .build());

        // Credentials
        parameters.add(ParameterUtility.getCPBuilder(PARAMETER_ACCOUNT_AUTH_USER, true).build());
        // The boolean flag is passed for user, password and token alike, unlike url and account
        // name.
        parameters.add(ParameterUtility.getCPBuilder(PARAMETER_ACCOUNT_AUTH_PASS, true).build());
        parameters.add(ParameterUtility.getCPBuilder(PARAMETER_ACCOUNT_AUTH_TOKEN, true).build());

        // Account name
        parameters.add(ParameterUtility.getCPBuilder(PARAMETER_ACCOUNT_NAME).build());

        // Timeouts
        parameters.add(ParameterUtility.getCPBuilder(PARAMETER_CONNECT_TIMEOUT).withValue(String.valueOf(0)).build());
        // Every timeout defaults to the string "0"; getClient parses it with Integer.parseInt, so
        // a non-numeric value stored here fails at client creation.
        parameters.add(ParameterUtility.getCPBuilder(PARAMETER_READ_TIMEOUT).withValue(String.valueOf(0)).build());
        parameters.add(ParameterUtility.getCPBuilder(PARAMETER_WRITE_TIMEOUT).withValue(String.valueOf(0)).build());

        // All parameters live in GROUP_BASIC, which is why lookups elsewhere use keys of the form
        // "basic.url".
        configBuilder.withKeys(GROUP_BASIC, parameters);

        return new ConnectionInformationBuilder(configBuilder.build()).build();

    }

    @Override
    public ValidationResult validate(ConnectionInformation connection) {
        if (connection == null) {
            // A missing connection or configuration yields the nullable result instead of a
            // failure.
            return ValidationResult.nullable();
        }

        ConnectionConfiguration configuration = connection.getConfiguration();
        if (configuration == null) {
            return ValidationResult.nullable();
        }

        // LinkedHashMap keeps errors in the order the checks run below, so messages list url first
        // and timeouts last.
        Map<String, String> errors = new LinkedHashMap<>();
        BiConsumer<String, String> errorCollector = errors::put;

        ParameterUtility.validateParameterValue(GROUP_BASIC, PARAMETER_URL, configuration, errorCollector);
        // Credentials and token are not checked here; which of them is needed depends on the auth
        // method, and a bad choice only surfaces in getAuthProvider.
        ParameterUtility.validateParameterValue(GROUP_BASIC, PARAMETER_ACCOUNT_NAME, configuration, errorCollector);
        ParameterUtility.validateParameterValue(GROUP_BASIC, PARAMETER_ACCOUNT_AUTH_METHOD, configuration, errorCollector);
        ParameterUtility.validateParameterValue(GROUP_BASIC, PARAMETER_CONNECT_TIMEOUT, configuration, errorCollector);
        ParameterUtility.validateParameterValue(GROUP_BASIC, PARAMETER_READ_TIMEOUT, configuration, errorCollector);
        ParameterUtility.validateParameterValue(GROUP_BASIC, PARAMETER_WRITE_TIMEOUT, configuration, errorCollector);

        return errors.isEmpty()
                ? ValidationResult.success("validation.success")
                : ValidationResult.failure("validation.failed", errors);
    }

	@Override
	public TestResult test(TestExecutionContext<ConnectionInformation> testContext) {

        ConnectionInformation connection = testContext.getSubject();
        // A null operator is passed because a test runs outside any process; the same keys are
        // read as in getClient.
        Map<String, String> values = ValueProviderHandlerRegistry.getInstance().injectValues(connection, null, false);

		// Only the url is checked for now
        String url = values.get(GROUP_BASIC + "." + PARAMETER_URL);

		// A blank injected URL fails the test before any stored value is read.
		if (StringUtils.isBlank(url)) {
			return TestResult.failure("test.connection_failed", "URL cannot be empty");
		}

		// The checks below read the stored parameter value, not the injected URL used for the
		// request.
		final ConfigurationParameter urlParameter = connection.getConfiguration().getParameter(GROUP_BASIC + "." + PARAMETER_URL);
		if (StringUtils.endsWith(urlParameter.getValue(), "/")) {
			return TestResult.failure("test.connection_failed", "URL cannot end with /");
		}
		if (!StringUtils.startsWith(urlParameter.getValue(), "http") && !StringUtils.startsWith(urlParameter.getValue(), "https")) {
			return TestResult.failure("test.connection_failed", "URL must start with valid protocol 'http' or 'https'");
		}

		// ensure that the server answers the info request
		try (YassosHttpClient client = new YassosHttpClient(url)) {
			// Only reachability of the info endpoint is tested; no authentication or timeout
			// setting is used, so a passing test does not prove the credentials work.
			InfoResponse response = client.getInfo();
			// The message is built inside a supplier, so it is only formatted when the fine log
			// level is enabled.
			LogService.getRoot().fine(() -> String.format("Connected to yassos '%s'. Remote time zone is '%s'.", response.getData().getVersion(), response.getData().getTimeZone()));
		} catch (Exception e) {
			// Any exception, including a null or malformed url, becomes a failed test result
			// rather than propagating.
			return TestResult.failure("test.connection_failed", e.getMessage());
		}

		return TestResult.success("test.success");
	}

	@Override
	public void initialize() {
		// nothing to do here
	}

	@Override
	public boolean isInitialized() {
		// no initialization required
		return true;
	}

	/**
	 * Convenience method for yassos client creation.
	 *
	 * @param connection the connection to use. Cannot be {@code null}.
	 * @param operator the operator requesting the {@link YassosConnectorClient}.
	 * @return the Yassos client
	 * @throws YassosConnectorException on errors.
	 */
	public static YassosConnectorClient getClient(ConnectionInformation connection, Operator operator)
			throws YassosConnectorException {
		// Both arguments are checked before values are injected, since injection is given the
		// operator.
		AssertUtility.notNull(connection, CONNECTION_CANNOT_BE_NULL);
		AssertUtility.notNull(operator, OPERATOR_CANNOT_BE_NULL);

		Map<String, String> values = ValueProviderHandlerRegistry
				.getInstance().injectValues(connection, operator, false);

		// Read values from connection configuration
		String url = values.get(GROUP_BASIC + "." + PARAMETER_URL);
		// Each key is GROUP_BASIC plus "." plus the parameter, e.g. "basic.connect_timeout".
		String connectTimeout = values.get(GROUP_BASIC + "." + PARAMETER_CONNECT_TIMEOUT);
		String readTimeout = values.get(GROUP_BASIC + "." + PARAMETER_READ_TIMEOUT);
		String writeTimeout = values.get(GROUP_BASIC + "." + PARAMETER_WRITE_TIMEOUT);

		// yassos server
		return new YassosConnectorClient(
				url,
				Integer.parseInt(connectTimeout),
				Integer.parseInt(readTimeout),
				Integer.parseInt(writeTimeout)
		);
	}

	/**
	 * Convenience method for auth provider creation.
	 *
	 * @param connection the connection to use. Cannot be {@code null}.
	 * @param operator the operator requesting the {@link YassosAccountAuthProvider}.
	 * @return the auth provider
	 * @throws YassosConnectorException on errors.
	 */
	public static YassosAccountAuthProvider getAuthProvider(ConnectionInformation connection, Operator operator) throws YassosConnectorException {
		AssertUtility.notNull(connection, CONNECTION_CANNOT_BE_NULL);
		AssertUtility.notNull(operator, OPERATOR_CANNOT_BE_NULL);

		// Connection values
		Map<String, String> values = ValueProviderHandlerRegistry.getInstance().injectValues(connection, operator, false);

		// Read values from connection configuration
		String authToken;
		// A null or unknown method falls to the final branch and fails with its value in the
		// message, e.g. "'null' is not a valid authentication method".
		String authMethod = values.get(GROUP_BASIC + "." + PARAMETER_ACCOUNT_AUTH_METHOD);
		if (PARAMETER_ACCOUNT_AUTH_METHOD_VALUE_TOKEN.equals(authMethod)) {
			// The token is used as stored; it is not checked for blankness, so an empty token
			// still yields a provider.
			authToken = values.get(GROUP_BASIC + "." + PARAMETER_ACCOUNT_AUTH_TOKEN);
		} else if (PARAMETER_ACCOUNT_AUTH_METHOD_VALUE_CREDENTIALS.equals(authMethod)) {
			String authUser = values.get(GROUP_BASIC + "." + PARAMETER_ACCOUNT_AUTH_USER);
			String authPass = values.get(GROUP_BASIC + "." + PARAMETER_ACCOUNT_AUTH_PASS);
			// A separate client is opened just to exchange user and password for a token, and
			// closed by try-with-resources before returning; each call repeats this round trip.
			try(YassosConnectorClient client = getClient(connection, operator)) {
				// Interactively authenticate with the credentials
				AccountResponse response = client.interactiveAuth(new YassosInteractiveBasicAuthProvider(authUser, authPass));
				// Take the auth token from the response
				authToken = response.getData().getToken();
			} catch (IOException | ClientException e) {
				// IO and client errors are wrapped with the original as cause; a null response or
				// data would raise a NullPointerException instead.
				throw new YassosConnectorRestException(String.format("Cannot authenticate interactively for " +
						"credentials authentication method. Reason: %s", e.getMessage()), e);
			}
		} else {
			throw new YassosConnectorException(String.format("'%s' is not a valid authentication method", authMethod));
		}

		// Both branches end in a token-based provider, so callers never see the credentials
		// themselves.
		return new YassosAccountTokenAuthProvider(authToken);
	}

	/**
	 * Convenience method for reading the account name.
	 * @param connection the connection to use. Cannot be {@code null}.
	 * @param operator the operator requesting the account name.
	 * @return the account name
	 * @throws YassosConnectorException on errors.
	 */
	public static String getAccountName(final ConnectionInformation connection, final Operator operator) throws YassosConnectorException {
		AssertUtility.notNull(connection, CONNECTION_CANNOT_BE_NULL);
		AssertUtility.notNull(operator, OPERATOR_CANNOT_BE_NULL);

		// Connection values
		Map<String, String> values = ValueProviderHandlerRegistry.getInstance().injectValues(connection, operator, false);

		// Read values from connection configuration
		return values.get(GROUP_BASIC + "." + PARAMETER_ACCOUNT_NAME);
	}
}
