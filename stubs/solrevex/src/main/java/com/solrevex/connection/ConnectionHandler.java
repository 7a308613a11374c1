/* Stand-in of the SolreVex host API, not the host: what a plug-in implements to handle one type of connection. */
package com.solrevex.connection;

import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.connection.util.TestResult;
import com.solrevex.connection.util.ValidationResult;

public interface ConnectionHandler {

    String getType();

    ConnectionInformation createNewConnectionInformation(String name);

    ValidationResult validate(ConnectionInformation connection);

    TestResult test(TestExecutionContext<ConnectionInformation> testContext);

    void initialize();

    boolean isInitialized();
}
