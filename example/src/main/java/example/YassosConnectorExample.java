/*
 * Runs the Yassos operators against one container and object from the command line. main turns the
 * six arguments into a connection stored in the static field that set and operator read, so it
 * must be assigned first. Each operator is built by operator, which hands it that connection and
 * its key/value parameters. run then calls doWork and prints the named output port's data. The
 * object is written twice, with versioning set on the container, before contents are listed with
 * latest set to false.
 */
package example;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Writers;
import com.solrevex.connection.ConnectionHandler;
import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.util.TestExecutionContext;
import com.solrevex.extension.yassos_connector.PluginInityassosConnector;
import com.solrevex.extension.yassos_connector.connection.YassosAccountHandler;
import com.solrevex.extension.yassos_connector.operator.CreateContainer;
import com.solrevex.extension.yassos_connector.operator.DeleteContainer;
import com.solrevex.extension.yassos_connector.operator.DeleteObject;
import com.solrevex.extension.yassos_connector.operator.ListContainers;
import com.solrevex.extension.yassos_connector.operator.ListContents;
import com.solrevex.extension.yassos_connector.operator.ReadMetadataObject;
import com.solrevex.extension.yassos_connector.operator.ReadObject;
import com.solrevex.extension.yassos_connector.operator.WriteObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;

import java.util.List;
import java.util.function.Function;

/**
 * Does the host's part, as SolreVex would: starts the plug-in, makes a yassos connection, validates and tests it,
 * then runs each of the eight Yassos operators in turn and prints what each delivers.
 */
public final class YassosConnectorExample {
    /**
     * Assigned once in main; set and operator dereference it, so calling them earlier throws
     * NullPointerException.
     */
    private static ConnectionInformation connection;

    private YassosConnectorExample() {
    }

    public static void main(String[] args) {
        // The third argument must be exactly "token" or "credentials". Bad usage exits with 2, an
        // operator failure with 1.
        if (args.length != 6 || !List.of("token", "credentials").contains(args[2])) {
            System.err.println("Usage: <url> <account> token <token> <container> <object>");
            System.err.println("   or: <url> <account> credentials <user>:<password> <container> <object>");
            System.exit(2);
        }
        PluginInityassosConnector.initPlugin();
        // initPlugin must come first, since getHandler returns null for a type nobody has
        // registered.
        ConnectionHandler handler = ConnectionHandlerRegistry.getInstance().getHandler(YassosAccountHandler.FULL_TYPE);
        connection = handler.createNewConnectionInformation("yassos");
        set(YassosAccountHandler.PARAMETER_URL, args[0]);
        set(YassosAccountHandler.PARAMETER_ACCOUNT_NAME, args[1]);
        set(YassosAccountHandler.PARAMETER_ACCOUNT_AUTH_METHOD, args[2]);
        // For credentials, the user is the text before the first colon and the password everything
        // after it. So "u:pa:ss" gives "u" and "pa:ss". Without a colon, indexOf returns -1 and
        // both get the whole argument.
        if ("token".equals(args[2])) {
            set(YassosAccountHandler.PARAMETER_ACCOUNT_AUTH_TOKEN, args[3]);
        } else {
            set(YassosAccountHandler.PARAMETER_ACCOUNT_AUTH_USER, args[3].split(":", 2)[0]);
            set(YassosAccountHandler.PARAMETER_ACCOUNT_AUTH_PASS, args[3].substring(args[3].indexOf(':') + 1));
        }
        // Validation and test results are only printed; the operators below run whatever they
        // report.
        System.out.println("Validation: " + handler.validate(connection));
        System.out.println("Connection test: " + handler.test(new TestExecutionContext<>(connection)));

        String container = args[4];
        String object = args[5];
        try {
            run("Create container", CreateContainer::new, "exa", "container_name", container, "versioning", "true");
            run("List containers", ListContainers::new, "exa");
            // Each pass builds a fresh WriteObject and feeds its table to port "input" before
            // running it, so one object gets two versions.
            for (String word : new String[] {"first", "second"}) {
                WriteObject writer = operator(WriteObject::new, "name", object, "container_name", container);
                writer.getInputPorts().getPortByName("input").receive(table(word));
                run("Write object", writer, "through");
            }
            run("List contents", ListContents::new, "exa", "container_name", container, "latest", "false");
            run("Read metadata object", ReadMetadataObject::new, "exa", "name", object, "container_name", container);
            ReadObject reader = operator(ReadObject::new, "name", object, "container_name", container);
            // This is called before doWork, so it shows only what is known before anything is
            // read.
            System.out.println(System.lineSeparator() + "== Read object: its metadata" + System.lineSeparator() + reader.getGeneratedMetaData());
            run("Read object", reader, "output");
            // A null port makes run print "done" instead of port data.
            run("Delete object", DeleteObject::new, null, "name", object, "container_name", container);
            run("Delete container", DeleteContainer::new, null, "container_name", container);
        } catch (OperatorException e) {
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
    }

    private static void set(String parameter, String value) {
        // Keys are addressed as "group.name" in the basic group. getParameter returns null for an
        // unknown name, so setValue would then throw NullPointerException.
        connection.getConfiguration().getParameter(YassosAccountHandler.GROUP_BASIC + "." + parameter).setValue(value);
    }

    /** A small table with an annotation. */
    private static IOTable table(String word) {
        // set writes into the last row, so move must come first. For "first", the single row is
        // "first | 5", with the length stored as a long.
        MixedRowWriter writer = Writers.mixedRowWriter(List.of("word", "length"), List.of(Column.TypeId.NOMINAL, Column.TypeId.INTEGER_53_BIT), false);
        writer.move();
        writer.set(0, word);
        writer.set(1, word.length());
        IOTable table = new IOTable(writer.create());
        table.getAnnotations().put("Source", "example");
        return table;
    }

    /**
     * The parameters alternate key, value; an odd count throws ArrayIndexOutOfBoundsException at
     * parameters[i + 1].
     */
    private static <T extends Operator> T operator(Function<OperatorDescription, T> constructor, String... parameters) {
        T operator = constructor.apply(new OperatorDescription("yassos_example"));
        operator.getInputPorts().getPortByName("connection").receive(connection);
        for (int i = 0; i < parameters.length; i += 2) {
            operator.setParameter(parameters[i], parameters[i + 1]);
        }
        return operator;
    }

    private static void run(String title, Function<OperatorDescription, ? extends Operator> constructor, String port, String... parameters) throws OperatorException {
        run(title, operator(constructor, parameters), port);
    }

    /** Runs the operator and prints what it delivers on the port, if any. */
    private static void run(String title, Operator operator, String port) throws OperatorException {
        // doWork runs before the title is printed, so a failing operator prints no title, and
        // main's catch reports it.
        operator.doWork();
        System.out.println(System.lineSeparator() + "== " + title);
        System.out.println(port == null ? "done" : operator.getOutputPorts().getPortByName(port).getData());
    }
}
