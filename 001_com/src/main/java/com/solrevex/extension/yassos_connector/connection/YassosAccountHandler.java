package com.solrevex.extension.yassos_connector.connection;

import com.lanveto.yassos.client.YassosAccountAuthProvider;
import com.lanveto.yassos.client.YassosAccountTokenAuthProvider;
import com.lanveto.yassos.client.YassosHttpClient;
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
import com.solrevex.extension.yassos_connector.util.AssertUtility;
import com.solrevex.operator.Operator;
import com.solrevex.tools.LogService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;

/**
 * The {@link YassosAccountHandler} is used to create, test and deliver default
 * client for all connections of type 'yassos'.
 */
public enum YassosAccountHandler implements ConnectionHandler {
	/** Singleton instance. */
	INSTANCE;

	public static final String CONNECTION_TYPE = "yassos";
	/**
	 * The full type is the connection type with the "yassos_connector:" prefix, giving
	 * "yassos_connector:yassos".
	 */
	public static final String FULL_TYPE = "yassos_connector:" + CONNECTION_TYPE;

	// group
	public static final String GROUP_BASIC = "basic";

	// parameters
	public static final String PARAMETER_URL = "url";
	public static final String PARAMETER_CONNECT_TIMEOUT = "connect_timeout";
	public static final String PARAMETER_READ_TIMEOUT = "read_timeout";
	public static final String PARAMETER_WRITE_TIMEOUT = "write_timeout";
	public static final String PARAMETER_ACCOUNT_AUTH_METHOD = "auth_method";
	public static final String PARAMETER_ACCOUNT_AUTH_METHOD_VALUE_TOKEN = "token";
	public static final String PARAMETER_ACCOUNT_AUTH_TOKEN = "auth_token";
	public static final String PARAMETER_ACCOUNT_NAME = "account_name";

	private static final String OPERATOR_CANNOT_BE_NULL = "'operator' cannot be null";
	private static final String CONNECTION_CANNOT_BE_NULL = "'connection' cannot be null";

	/** Get the type for the specific connection. */
	public String getType() {
		return FULL_TYPE;
	}

	/** Create a new connection information object. */
	public ConnectionInformation createNewConnectionInformation(String name) {
		final ConnectionConfigurationBuilder configBuilder = new ConnectionConfigurationBuilder(name, FULL_TYPE);

		final List<ConfigurationParameter> parameters = new ArrayList<>();
		parameters.add(ParameterUtility.getCPBuilder(PARAMETER_URL).build());
		// New connections default to token authentication, the only method getAuthProvider
		// accepts.
		parameters.add(ParameterUtility.getCPBuilder(PARAMETER_ACCOUNT_AUTH_METHOD).withValue(PARAMETER_ACCOUNT_AUTH_METHOD_VALUE_TOKEN).build());
		parameters.add(ParameterUtility.getCPBuilder(PARAMETER_ACCOUNT_AUTH_TOKEN, true).build());
		parameters.add(ParameterUtility.getCPBuilder(PARAMETER_ACCOUNT_NAME).build());
		// All three timeouts start as "0", so getClient can parse them as integers without further
		// setup.
		parameters.add(ParameterUtility.getCPBuilder(PARAMETER_CONNECT_TIMEOUT).withValue(String.valueOf(0)).build());
		parameters.add(ParameterUtility.getCPBuilder(PARAMETER_READ_TIMEOUT).withValue(String.valueOf(0)).build());
		parameters.add(ParameterUtility.getCPBuilder(PARAMETER_WRITE_TIMEOUT).withValue(String.valueOf(0)).build());
		
		configBuilder.withKeys(GROUP_BASIC, parameters);

		return new ConnectionInformationBuilder(configBuilder.build()).build();
	}

	/** Validate all provided parameters of the connection and returns the {@link ValidationResult}. */
	@Override
	public ValidationResult validate(ConnectionInformation connection) {
		if (connection == null) {
			return ValidationResult.nullable();
		}

		final ConnectionConfiguration configuration = connection.getConfiguration();
		if (configuration == null) {
			return ValidationResult.nullable();
		}

		final Map<String, String> errors = new LinkedHashMap<>();
		// Errors are collected in a LinkedHashMap, so they are reported in the order of the checks
		// below.
		final BiConsumer<String, String> errorCollector = errors::put;
		ParameterUtility.validateParameterValue(GROUP_BASIC, PARAMETER_URL, configuration, errorCollector);
		ParameterUtility.validateParameterValue(GROUP_BASIC, PARAMETER_ACCOUNT_NAME, configuration, errorCollector);
		ParameterUtility.validateParameterValue(GROUP_BASIC, PARAMETER_ACCOUNT_AUTH_METHOD, configuration, errorCollector);
		ParameterUtility.validateParameterValue(GROUP_BASIC, PARAMETER_CONNECT_TIMEOUT, configuration, errorCollector);
		ParameterUtility.validateParameterValue(GROUP_BASIC, PARAMETER_READ_TIMEOUT, configuration, errorCollector);
		ParameterUtility.validateParameterValue(GROUP_BASIC, PARAMETER_WRITE_TIMEOUT, configuration, errorCollector);

		// Any single parameter error turns the whole result into a failure.
		return errors.isEmpty() ? ValidationResult.success("validation.success") : ValidationResult.failure("validation.failed", errors);
	}

	/** Test the connection and returns the {@link TestResult}. */
	@Override
	public TestResult test(TestExecutionContext<ConnectionInformation> testContext) {
		final ConnectionInformation connection = testContext.getSubject();
		// No operator is available during a test, so null is passed when injecting values.
		final Map<String, String> values = ValueProviderHandlerRegistry.getInstance().injectValues(connection, null, false);
		final String url = values.get(GROUP_BASIC + "." + PARAMETER_URL);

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
		
		// try-with-resources closes the client even when getInfo throws.
		try (final YassosHttpClient client = new YassosHttpClient(url)) {
			final InfoResponse response = client.getInfo();
			// The message is built inside a supplier, so it is only formatted when the fine log
			// level is enabled.
			LogService.getRoot().fine(() -> String.format("Connected to yassos '%s'. Remote time zone is '%s'.", response.getData().getVersion(), response.getData().getTimeZone()));
		} catch (Exception e) {
			final String msg = String.format("Couldn't connect to yassos. Reason: %s", e.getMessage());
			LogService.getRoot().severe(() -> msg);
			return TestResult.failure("test.connection_failed", msg);
		}
		return TestResult.success("test.success");
	}

	/** Called to delayed initialize of the handler. */
	@Override
	public void initialize() {
		// nothing to do
	}

	/** Indicates if the handler is initialized. */
	@Override
	public boolean isInitialized() {
		return true;
	}

	/**
	 * Creates a new {@link YassosConnectorClient} related to the given {@link ConnectionInformation}.
	 */
	public static YassosConnectorClient getClient(ConnectionInformation connection, Operator operator) throws YassosConnectorException {
		// Both arguments are checked first, so a null argument fails before any values are
		// injected.
		AssertUtility.notNull(connection, CONNECTION_CANNOT_BE_NULL);
		AssertUtility.notNull(operator, OPERATOR_CANNOT_BE_NULL);

		final Map<String, String> values = ValueProviderHandlerRegistry.getInstance().injectValues(connection, operator, false);
		final String url = values.get(GROUP_BASIC + "." + PARAMETER_URL);
		final String connectTimeout = values.get(GROUP_BASIC + "." + PARAMETER_CONNECT_TIMEOUT);
		final String readTimeout = values.get(GROUP_BASIC + "." + PARAMETER_READ_TIMEOUT);
		final String writeTimeout = values.get(GROUP_BASIC + "." + PARAMETER_WRITE_TIMEOUT);
		
		// Integer.parseInt throws NumberFormatException when a timeout is missing or is not a
		// whole number.
		return new YassosConnectorClient(url, Integer.parseInt(connectTimeout), Integer.parseInt(readTimeout), Integer.parseInt(writeTimeout));
	}

	
	/**
	 * Creates a new {@link YassosAccountAuthProvider} related to the given {@link ConnectionInformation}.
	 */
	public static YassosAccountAuthProvider getAuthProvider(ConnectionInformation connection, Operator operator) throws YassosConnectorException {
		AssertUtility.notNull(connection, CONNECTION_CANNOT_BE_NULL);
		AssertUtility.notNull(operator, OPERATOR_CANNOT_BE_NULL);

		final Map<String, String> values = ValueProviderHandlerRegistry.getInstance().injectValues(connection, operator, false);
		final String authMethod = values.get(GROUP_BASIC + "." + PARAMETER_ACCOUNT_AUTH_METHOD);
		// The constant is compared first, so a null or missing method falls through to the
		// exception.
		if (PARAMETER_ACCOUNT_AUTH_METHOD_VALUE_TOKEN.equals(authMethod)) {
			final String authToken = values.get(GROUP_BASIC + "." + PARAMETER_ACCOUNT_AUTH_TOKEN);
			// The token comes from the injected values and may be null if the parameter was never
			// set.
			return new YassosAccountTokenAuthProvider(authToken);
		} else {
			throw new YassosConnectorException(String.format("'%s' is not a valid authentication method", authMethod));
		}
	}
	
	/**
	 * Returns the injected account name, or null when the parameter is absent from the
	 * configuration.
	 */
	public static String getAccountName(ConnectionInformation connection, Operator operator) throws YassosConnectorException {
		AssertUtility.notNull(connection, CONNECTION_CANNOT_BE_NULL);
		AssertUtility.notNull(operator, OPERATOR_CANNOT_BE_NULL);

		final Map<String, String> values = ValueProviderHandlerRegistry.getInstance().injectValues(connection, operator, false);
		return values.get(GROUP_BASIC + "." + PARAMETER_ACCOUNT_NAME);
	}
}
