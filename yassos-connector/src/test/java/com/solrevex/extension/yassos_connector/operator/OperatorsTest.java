/*
 * Runs each Yassos operator end to end against the local server: operators are built with
 * TestHost.operator, run by doWork, and their output ports read, while a separate YassosHttpClient
 * with its own token provider checks what actually landed on the server. Each test uses its own
 * container names, so tests share the server without seeing each other's objects. A main method
 * lets one test start a separate JVM that writes an object and exits, and then inspect that JVM's
 * temp folder. The read tests cover versions, the file cache, the metadata made before a run, and
 * non-IOObject files, which come back as binary entries.
 */
package com.solrevex.extension.yassos_connector.operator;

import static com.solrevex.extension.yassos_connector.TestHost.connection;
import static com.solrevex.extension.yassos_connector.TestHost.operator;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanveto.yassos.client.YassosAccountAuthProvider;
import com.lanveto.yassos.client.YassosAccountTokenAuthProvider;
import com.lanveto.yassos.client.YassosHttpClient;
import com.lanveto.yassos.client.response.ObjectDetail;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationBuilder;
import com.solrevex.connection.configuration.ConnectionConfigurationBuilder;
import com.solrevex.extension.yassos_connector.PluginInityassosConnector;
import com.solrevex.extension.yassos_connector.TestHost;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.nio.file.BinaryEntryFileObject;
import com.solrevex.operator.ports.metadata.MetaData;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OperatorsTest {
    /**
     * Built directly, so the checks on the server side do not rely on the connector's own auth
     * code.
     */
    private static final YassosAccountAuthProvider AUTH = new YassosAccountTokenAuthProvider(TestHost.TOKEN);
    /**
     * Every test instance gets a fresh connection; building it also registers the handler.
     */
    private final ConnectionInformation connection = connection("token");
    private final YassosHttpClient client = new YassosHttpClient(TestHost.url());

    @TempDir
    Path dir;

    /**
     * Every operator that produces a table puts it on the port named 'exa' as an IOTable.
     */
    private static Table output(Operator operator) {
        return ((IOTable) operator.getOutputPorts().getPortByName("exa").getData()).getTable();
    }

    /**
     * Collects one column by label from top to bottom, keeping row order so tests can assert
     * ordering.
     */
    private static List<Object> column(Table table, String label) {
        List<Object> values = new ArrayList<>();
        for (int row = 0; row < table.height(); row++) {
            values.add(table.get(label, row));
        }
        return values;
    }

    /**
     * Builds a one-row table (value, 7) whose 'Source' annotation lets tests tell writes apart and
     * also turns up as an object header.
     */
    private static IOTable table(String value, String annotation) {
        MixedRowWriter writer = Writers.mixedRowWriter(List.of("word", "count"), List.of(Column.TypeId.NOMINAL, Column.TypeId.INTEGER_53_BIT), false);
        writer.move();
        writer.set(0, value);
        writer.set(1, 7);
        IOTable table = new IOTable(writer.create());
        table.getAnnotations().put("Source", annotation);
        return table;
    }

    private void container(String name) throws Exception {
        operator(CreateContainer::new, this.connection, "container_name", name).doWork();
    }

    /**
     * Extra parameters are applied first, then container and name, then the input IOObject, and
     * doWork writes it; the writer is returned so callers can read its 'through' port.
     */
    private WriteObject write(String container, String name, IOObject ioobject, String... parameters) throws Exception {
        WriteObject writer = operator(WriteObject::new, this.connection, parameters);
        writer.setParameter("container_name", container);
        writer.setParameter("name", name);
        writer.getInputPorts().getPortByName("input").receive(ioobject);
        writer.doWork();
        return writer;
    }

    /**
     * version is set on its own because it may be null, and a null version reads the latest one,
     * as the read test shows.
     */
    private IOObject read(String container, String name, String version, boolean caching) throws Exception {
        ReadObject reader = operator(ReadObject::new, this.connection, "container_name", container, "name", name, "file_caching", String.valueOf(caching));
        reader.setParameter("version", version);
        reader.doWork();
        return (IOObject) reader.getOutputPorts().getPortByName("output").getData();
    }

    private List<String> containers() throws Exception {
        // Lists the account's container names as the server reports them, without going through
        // any operator.
        return this.client.containerList(TestHost.ACCOUNT, AUTH).getData().stream().map(c -> c.getName()).collect(Collectors.toList());
    }

    @Test
    void createContainerMakesItAndDeliversItsRow() throws Exception {
        CreateContainer create = operator(CreateContainer::new, this.connection, "container_name", "created", "versioning", "false");
        create.doWork();
        assertTrue(containers().contains("created"));
        // The output row has these columns in this order, and versioning comes back as the string
        // "false".
        assertEquals(List.of("name", "versioning", "createdAt", "updatedAt"), output(create).labels());
        assertEquals(List.of("created"), column(output(create), "name"));
        assertEquals(List.of("false"), column(output(create), "versioning"));
        assertNotNull(output(create).get("createdAt", 0));
        // The input connection is passed on unchanged at the 'connection' output.
        assertSame(this.connection, create.getOutputPorts().getPortByName("connection").getData());
    }

    @Test
    void listContainersGivesARowPerContainer() throws Exception {
        container("listed");
        ListContainers list = operator(ListContainers::new, this.connection);
        list.doWork();
        // The rows follow the order of the server's own listing.
        assertEquals(containers(), column(output(list), "name"));
        assertTrue(column(output(list), "name").contains("listed"));
    }

    @Test
    void deleteContainerRemovesIt() throws Exception {
        container("doomed");
        operator(DeleteContainer::new, this.connection, "container_name", "doomed").doWork();
        assertFalse(containers().contains("doomed"));
    }

    @Test
    void writeObjectStoresTheIOObjectWithItsMetadataAndPassesItOn() throws Exception {
        container("write");
        IOTable table = table("hello", "test");
        // delete_after is in seconds, so 3600 should put x-object-delete-at about an hour after
        // now, stated in epoch seconds.
        WriteObject writer = write("write", "table", table, "delete_after", "3600");
        assertSame(table, writer.getOutputPorts().getPortByName("through").getData());
        Map<String, List<String>> headers = this.client.objectMetaDataRetrieval(TestHost.ACCOUNT, "write", AUTH, "table");
        // WriteObject stores the IOObject's class, the 'ioo' extension and each annotation as
        // x-object-meta-rm-* headers; the 'Source' annotation becomes '...-annotation-source' in
        // lower case.
        assertEquals(List.of(IOTable.class.getName()), headers.get("x-object-meta-rm-class"));
        assertEquals(List.of("ioo"), headers.get("x-object-meta-rm-file-extension"));
        assertEquals(List.of("test"), headers.get("x-object-meta-rm-file-annotation-source"));
        long deleteAt = Long.parseLong(headers.get("x-object-delete-at").get(0));
        // A 60-second tolerance absorbs the gap between the write and reading the clock here.
        assertTrue(Math.abs(deleteAt - (System.currentTimeMillis() / 1000 + 3600)) < 60);

        write("write", "dated", table, "delete_at", "2099-01-01T00:00:00+01:00[Europe/Paris]");
        // delete_at takes a zoned date-time, and the header holds its epoch seconds: midnight UTC
        // of that day is 4070908800, and the +01:00 offset takes 3600 off, giving 4070905200.
        assertEquals(List.of("4070905200"), this.client.objectMetaDataRetrieval(TestHost.ACCOUNT, "write", AUTH, "dated").get("x-object-delete-at"));
        write("write", "soon", table, "delete_after", "1");
        // Waiting past one second lets the object written with delete_after 1 expire, so the
        // listing shows only 'dated' and then 'table'.
        Thread.sleep(1200);
        assertEquals(List.of("dated", "table"), this.client.containerContents(TestHost.ACCOUNT, "write", AUTH).getData().stream().map(ObjectDetail::getName).collect(Collectors.toList()));
    }

    /** Writes an object, as one run of the host from its start to its exit. */
    public static void main(String[] args) throws Exception {
        // status starts at 1 so that any exception still ends with a failing code; System.exit in
        // finally ends the JVM either way and gives 0 only after the write has finished.
        int status = 1;
        try {
            // Created by hand, so @TempDir is not injected here; only the connection and client
            // fields are used.
            OperatorsTest host = new OperatorsTest();
            host.container("exit");
            host.write("exit", "table", table("x", "y"));
            status = 0;
        } finally {
            System.exit(status);
        }
    }

    @Test
    void writeObjectLeavesNoTemporaryFilesOnceTheHostExits() throws Exception {
        // The child JVM gets this test's temp dir as java.io.tmpdir and the same class path, and
        // runs main above, so anything the write leaves in the temp location after exit lands in
        // this.dir.
        Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Djava.io.tmpdir=" + this.dir,
                "-cp", System.getProperty("java.class.path"), OperatorsTest.class.getName()).inheritIO().start();
        // waitFor returns false if the child is still running after 60 seconds.
        assertTrue(host.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, host.exitValue());
        try (Stream<Path> left = Files.list(this.dir)) {
            // The temp dir must be entirely empty after the child exits: no file and no folder may
            // remain.
            assertEquals(List.of(), left.collect(Collectors.toList()));
        }
    }

    @Test
    void writeObjectRefusesAnUnparseableDeleteAt() throws Exception {
        container("unparsed");
        // Text that is not a date-time fails with a message starting 'Failed to parse delete at'.
        OperatorException e = assertThrows(OperatorException.class, () -> write("unparsed", "t", table("x", "y"), "delete_at", "tomorrow"));
        assertTrue(e.getMessage().startsWith("Failed to parse delete at"));
        // A local date-time with no offset or zone is refused the same way.
        OperatorException noOffset = assertThrows(OperatorException.class, () -> write("unparsed", "t", table("x", "y"), "delete_at", "2026-12-31T10:00:00"));
        assertTrue(noOffset.getMessage().startsWith("Failed to parse delete at"));
        // Neither failed write left an object behind, so delete_at is parsed before anything is
        // uploaded.
        assertTrue(this.client.containerContents(TestHost.ACCOUNT, "unparsed", AUTH).getData().isEmpty());
    }

    @Test
    void readObjectGivesTheStoredIOObjectAndTheGivenVersion() throws Exception {
        // Versioning is on, so the second write becomes version 2 and version 1 keeps the first
        // table.
        operator(CreateContainer::new, this.connection, "container_name", "read", "versioning", "true").doWork();
        write("read", "table", table("first", "one"));
        write("read", "table", table("second", "two"));
        IOTable latest = (IOTable) read("read", "table", null, false);
        assertEquals("second", latest.getTable().get("word", 0));
        // The integer column comes back as the Long 7.
        assertEquals(7L, latest.getTable().get("count", 0));
        assertEquals("two", latest.getAnnotations().getAnnotation("Source"));
        assertEquals("first", ((IOTable) read("read", "table", "1", false)).getTable().get("word", 0));
        assertEquals("first", ((IOTable) read("read", "table", "1", true)).getTable().get("word", 0));
        // A version that is not a number fails the read with a message starting 'Failed to read
        // object. Reason:'.
        OperatorException typo = assertThrows(OperatorException.class, () -> read("read", "table", "1a", false));
        assertTrue(typo.getMessage().startsWith("Failed to read object. Reason:"), typo.getMessage());

        ReadObject reader = operator(ReadObject::new, this.connection, "container_name", "read", "name", "table");
        // Metadata is produced before doWork from the stored object: its class and its
        // annotations, with the key in lower case ('source').
        MetaData metaData = reader.getGeneratedMetaData();
        assertEquals(IOTable.class, metaData.getObjectClass());
        assertEquals("two", metaData.getAnnotations().getAnnotation("source"));
        reader.doWork();
        assertSame(this.connection, reader.getOutputPorts().getPortByName("connection").getData());
        reader.setParameter("version", "1a");
        // A bad version met while making metadata gives a different message, starting 'Failed to
        // read object's meta data'.
        assertTrue(assertThrows(OperatorException.class, reader::getGeneratedMetaData).getMessage().startsWith("Failed to read object's meta data"));
    }

    @Test
    void readObjectWithCachingServesASecondReadFromTheCache() throws Exception {
        container("cached");
        write("cached", "table", table("fresh", "a"));
        assertEquals("fresh", ((IOTable) read("cached", "table", null, true)).getTable().get("word", 0));
        String etag = this.client.objectMetaDataRetrieval(TestHost.ACCOUNT, "cached", AUTH, "table").get("etag").get(0);
        // A cached object is stored as its etag plus '.ioo' in the shared cache folder.
        Path cached = PluginInityassosConnector.getYassosCachePath().resolve(etag + ".ioo");
        assertTrue(Files.exists(cached));
        // Overwriting the cached file with another table shows that the next cached read comes
        // from disk and not from the server.
        try (OutputStream out = Files.newOutputStream(cached); ObjectOutputStream objects = new ObjectOutputStream(out)) {
            objects.writeObject(table("from cache", "a"));
        }
        assertEquals("from cache", ((IOTable) read("cached", "table", null, true)).getTable().get("word", 0));
        // With caching off, the server's copy is read, which still holds 'fresh'.
        assertEquals("fresh", ((IOTable) read("cached", "table", null, false)).getTable().get("word", 0));
    }

    @Test
    void readObjectGivesOtherFilesAsBinaryEntries() throws Exception {
        container("binary");
        Path csv = Files.writeString(this.dir.resolve("data.csv"), "a,b\n1,2\n");
        // Uploaded straight through the client with only an Rm-File-Extension header of 'csv',
        // unlike the objects WriteObject stores.
        this.client.objectUpload(TestHost.ACCOUNT, "binary", AUTH, csv.toFile(), "data.csv", Map.of("Rm-File-Extension", "csv"));
        for (boolean caching : new boolean[] {false, true}) {
            // With caching both off and on, such an object comes back as a BinaryEntryFileObject
            // whose file holds the uploaded bytes.
            BinaryEntryFileObject file = assertInstanceOf(BinaryEntryFileObject.class, read("binary", "data.csv", null, caching));
            assertEquals("a,b\n1,2\n", Files.readString(file.getFile().toPath()));
        }
    }

    @Test
    void readMetadataObjectGivesTheHeadersAsATable() throws Exception {
        container("meta");
        write("meta", "table", table("x", "annotated"));
        ReadMetadataObject metadata = operator(ReadMetadataObject::new, this.connection, "container_name", "meta", "name", "table", "version", "1");
        metadata.doWork();
        Table table = output(metadata);
        List<Object> keys = column(table, "key");
        // Rows are looked up by key, not by position, so the test does not depend on the order of
        // the headers.
        assertEquals("annotated", table.get("value", keys.indexOf("x-object-meta-rm-file-annotation-source")));
        assertEquals("1", table.get("value", keys.indexOf("x-object-version")));
        ReadMetadataObject typo = operator(ReadMetadataObject::new, this.connection, "container_name", "meta", "name", "table", "version", "1.0");
        // '1.0' is not taken as a version, and it fails with a message starting 'Failed to read
        // object metadata'.
        assertTrue(assertThrows(OperatorException.class, typo::doWork).getMessage().startsWith("Failed to read object metadata"));
    }

    @Test
    void listContentsFiltersAndOrders() throws Exception {
        operator(CreateContainer::new, this.connection, "container_name", "contents", "versioning", "true").doWork();
        IOTable table = table("x", "y");
        // '/b/1' is written twice, so it has versions 1 and 2.
        for (String name : new String[] {"/a/1", "/b/2", "/b/1", "/b/1"}) {
            write("contents", name, table);
        }
        ListContents list = operator(ListContents::new, this.connection, "container_name", "contents", "prefix", "/b/", "latest", "false", "order_by", "version", "order_direction", "desc");
        list.doWork();
        // The prefix '/b/' with latest=false keeps every version of /b/1 and /b/2; sorted by
        // version descending, the version-2 row of /b/1 comes first, then the two version-1 rows.
        assertEquals(List.of("/b/1", "/b/2", "/b/1"), column(output(list), "name"));
        assertEquals(List.of(2L, 1L, 1L), column(output(list), "version"));
        assertEquals(List.of("name", "version", "createdAt", "updatedAt", "deleteAt"), output(list).labels());

        ListContents latest = operator(ListContents::new, this.connection, "container_name", "contents");
        latest.doWork();
        // With default parameters there is one row per name, and the rows come in name order.
        assertEquals(List.of("/a/1", "/b/1", "/b/2"), column(output(latest), "name"));
        // deleteAt is empty for an object that has no delete time set.
        assertNull(output(latest).get("deleteAt", 0));
    }

    @Test
    void deleteObjectRemovesAVersionOrAllVersions() throws Exception {
        operator(CreateContainer::new, this.connection, "container_name", "delete", "versioning", "true").doWork();
        for (int i = 0; i < 3; i++) {
            write("delete", "table", table("v" + i, "y"));
        }
        // Deleting version 3 leaves versions 1 and 2.
        operator(DeleteObject::new, this.connection, "container_name", "delete", "name", "table", "version", "3").doWork();
        assertEquals(List.of(1, 2), this.client.containerContents(TestHost.ACCOUNT, "delete", null, false, AUTH).getData().stream().map(ObjectDetail::getVersion).collect(Collectors.toList()));
        // 'latest' is not a version number, so the delete fails and both versions stay.
        OperatorException typo = assertThrows(OperatorException.class, () -> operator(DeleteObject::new, this.connection, "container_name", "delete", "name", "table", "version", "latest").doWork());
        assertTrue(typo.getMessage().startsWith("Failed to delete object"));
        assertEquals(2, this.client.containerContents(TestHost.ACCOUNT, "delete", null, false, AUTH).getData().size());
        // An empty version removes every version of the object.
        operator(DeleteObject::new, this.connection, "container_name", "delete", "name", "table", "version", "").doWork();
        assertTrue(this.client.containerContents(TestHost.ACCOUNT, "delete", null, false, AUTH).getData().isEmpty());
    }

    @Test
    void serverErrorsAndMissingOrForeignConnectionsStopTheOperator() {
        OperatorException e = assertThrows(OperatorException.class, () -> operator(ListContents::new, this.connection, "container_name", "missing").doWork());
        // A server error surfaces as 'Failed to list contents. Reason: ' followed by the server's
        // error code.
        assertEquals("Failed to list contents. Reason: not_found", e.getMessage());
        OperatorException read = assertThrows(OperatorException.class, () -> read("missing", "x", null, false));
        assertTrue(read.getMessage().startsWith("Failed to read object. Reason:"), read.getMessage());
        // An operator with no connection on its port stops.
        assertThrows(OperatorException.class, () -> operator(ListContainers::new, null).doWork());
        ConnectionInformation other = new ConnectionInformationBuilder(new ConnectionConfigurationBuilder("other", "other:type").build()).build();
        OperatorException foreign = assertThrows(OperatorException.class, () -> operator(DeleteContainer::new, other, "container_name", "x").doWork());
        // A connection of another type is refused, and the message names the expected type.
        assertTrue(foreign.getMessage().contains("yassos_connector:yassos"));
    }
}
