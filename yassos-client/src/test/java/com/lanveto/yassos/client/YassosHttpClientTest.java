/*
 * End-to-end tests that run YassosHttpClient against an in-process YassosServer stub, checking
 * account, container and object calls as well as how error statuses map to ErrorCode values. One
 * server and one client are started once and shared by every test, so the server state persists
 * across tests. Each test therefore uses its own container names to stay independent of test
 * order. Files for upload are written into a per-test temporary directory, and results are checked
 * through the parsed response bodies or the returned header maps.
 */
package com.lanveto.yassos.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanveto.yassos.client.error.ChecksumException;
import com.lanveto.yassos.client.error.ClientException;
import com.lanveto.yassos.client.error.ErrorCode;
import com.lanveto.yassos.client.error.IllegalArgumentClientException;
import com.lanveto.yassos.client.request.ContainerContentsOrderBy;
import com.lanveto.yassos.client.request.ContainerContentsOrderDirection;
import com.lanveto.yassos.client.response.ContainerContentsResponse;
import com.lanveto.yassos.client.response.ContainerResponse;
import com.lanveto.yassos.client.response.ObjectDetail;
import com.lanveto.yassos.client.util.ChecksumUtil;
import com.lanveto.yassos.stub.YassosServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YassosHttpClientTest {
    /**
     * Created on the server before any test runs, with token "acme-token" and password "secret".
     */
    private static final String ACCOUNT = "acme";
    private static final YassosAccountAuthProvider TOKEN = new YassosAccountTokenAuthProvider("acme-token");
    /**
     * Static and shared, so they must be set up in start() before any test runs and closed in
     * stop() after all tests finish.
     */
    private static YassosServer server;
    private static YassosHttpClient client;

    /**
     * An instance field, so JUnit gives each test method a fresh directory.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 is passed, and the real port is read back with getPort() to build the client's
        // base URL.
        server = new YassosServer(0, "admin-token");
        server.addAccount(ACCOUNT, "acme-token", "secret");
        server.start();
        client = new YassosHttpClient("http://127.0.0.1:" + server.getPort(), 5, 5, 5);
    }

    @AfterAll
    static void stop() throws Exception {
        client.close();
        server.close();
    }

    /**
     * Builds an admin provider that always sends the given token as X-Auth-Token, so tests can
     * pass a valid, wrong or non-admin token.
     */
    private static YassosAdminAuthProvider admin(final String token) {
        return new YassosAdminAuthProvider() {
            public boolean skipHeader() {
                return false;
            }

            public String getHeaderKey() {
                return YassosAccountTokenAuthProvider.HEADER_AUTH_TOKEN;
            }

            public String getHeaderValue() {
                return token;
            }
        };
    }

    /**
     * Files.writeString truncates an existing file, so reusing a name replaces its content.
     */
    private File file(final String name, final String content) throws Exception {
        return Files.writeString(this.dir.resolve(name), content).toFile();
    }

    @Test
    void infoAndHealth() throws Exception {
        assertEquals(YassosServer.VERSION, client.getInfo().getData().getVersion());
        assertNotNull(client.getInfo().getData().getTimeZone());
        assertEquals("UP", client.getHealth().getData().getStatus());
    }

    @Test
    void loginExchangesPasswordForToken() throws Exception {
        // The correct password yields the account's stored token, and a wrong password yields
        // UNAUTHORIZED.
        assertEquals("acme-token", client.interactiveAuth(new YassosInteractiveBasicAuthProvider(ACCOUNT, "secret")).getData().getToken());
        ClientException e = assertThrows(ClientException.class, () -> client.interactiveAuth(new YassosInteractiveBasicAuthProvider(ACCOUNT, "wrong")));
        assertEquals(ErrorCode.UNAUTHORIZED, e.getErrorCode());
    }

    @Test
    void accountsAreCreatedListedAndDeleted() throws Exception {
        // The admin token creates account "beta", and the token in the reply is then used for
        // beta's own container call.
        String token = client.accountCreation("beta", admin("admin-token")).getData().getToken();
        assertNotNull(token);
        client.containerCreation("beta", "c", new YassosAccountTokenAuthProvider(token));
        assertTrue(client.accountList(admin("admin-token")).getData().stream().anyMatch(a -> "beta".equals(a.getName())));
        // A valid account token used as admin gets FORBIDDEN, while an unknown token gets
        // UNAUTHORIZED; this separates a caller the server does not recognise from one that lacks
        // the right.
        assertEquals(ErrorCode.FORBIDDEN, assertThrows(ClientException.class, () -> client.accountList(admin(token))).getErrorCode());
        assertEquals(ErrorCode.UNAUTHORIZED, assertThrows(ClientException.class, () -> client.accountDeletion("beta", admin("nope"))).getErrorCode());
        client.accountDeletion("beta", admin("admin-token"));
        assertFalse(client.accountList(admin("admin-token")).getData().stream().anyMatch(a -> "beta".equals(a.getName())));
    }

    @Test
    void containersAreCreatedListedAndDeleted() throws Exception {
        ContainerResponse.ContainerDetail created = client.containerCreation(ACCOUNT, "photos", true, TOKEN).getData();
        assertEquals("photos", created.getName());
        assertTrue(created.isVersioning());
        assertNotNull(created.getCreatedAt());
        assertTrue(client.containerList(ACCOUNT, TOKEN).getData().stream().anyMatch(c -> "photos".equals(c.getName())));
        client.containerDeletion(ACCOUNT, "photos", TOKEN);
        assertFalse(client.containerList(ACCOUNT, TOKEN).getData().stream().anyMatch(c -> "photos".equals(c.getName())));
    }

    @Test
    void objectsAreUploadedDownloadedVersionedAndDeleted() throws Exception {
        client.containerCreation(ACCOUNT, "docs", true, TOKEN);
        File first = file("first.txt", "first");
        // The arguments after the object name are the checksum, two expiry values left null, and
        // the metadata; the first upload into a versioning container reports version 1.
        Map<String, List<String>> uploaded = client.objectUpload(ACCOUNT, "docs", TOKEN, first, "a.txt", ChecksumUtil.getSha256Hex(first), null, null, Map.of("Color", "red"));
        assertEquals(List.of("1"), uploaded.get("x-object-version"));
        // A second upload under the same name becomes version 2 and does not overwrite version 1.
        client.objectUpload(ACCOUNT, "docs", TOKEN, file("second.txt", "second"), "a.txt");

        // The out directory is not created here, so the download itself has to create it.
        File target = this.dir.resolve("out/a.txt").toFile();
        Map<String, List<String>> headers = client.objectDownload(ACCOUNT, "docs", TOKEN, target, "a.txt");
        assertEquals("second", Files.readString(target.toPath()));
        assertEquals(List.of("2"), headers.get("x-object-version"));
        // Asking for version 1 returns the first content even though version 2 is the latest.
        client.objectDownload(ACCOUNT, "docs", TOKEN, target, "a.txt", 1);
        assertEquals("first", Files.readString(target.toPath()));

        Map<String, List<String>> head = client.objectMetaDataRetrieval(ACCOUNT, "docs", TOKEN, "a.txt", 1);
        // Response header names come back in lower case, so the metadata key "Color" is read as
        // x-object-meta-color.
        assertEquals(List.of("red"), head.get("x-object-meta-color"));
        // The etag of version 1 equals the checksum sent with it.
        assertEquals(List.of(ChecksumUtil.getSha256Hex(first)), head.get("etag"));

        // Deleting version 2 leaves version 1 as the latest; once that remaining version is
        // deleted, retrieval gives NOT_FOUND.
        client.objectDeletion(ACCOUNT, "docs", TOKEN, "a.txt", 2);
        assertEquals(List.of("1"), client.objectMetaDataRetrieval(ACCOUNT, "docs", TOKEN, "a.txt").get("x-object-version"));
        client.objectDeletion(ACCOUNT, "docs", TOKEN, "a.txt");
        assertEquals(ErrorCode.NOT_FOUND, assertThrows(ClientException.class, () -> client.objectMetaDataRetrieval(ACCOUNT, "docs", TOKEN, "a.txt")).getErrorCode());
    }

    @Test
    void objectNamesKeepQuestionMarksHashesAndPercentSigns() throws Exception {
        client.containerCreation(ACCOUNT, "odd", false, TOKEN);
        // The name holds "?", "#", "%", "/" and a space, which all carry meaning in a URL; the
        // test checks that the name survives listing, download, retrieval and deletion unchanged.
        String name = "q?a=1/report #2 100%.csv";
        client.objectUpload(ACCOUNT, "odd", TOKEN, file("r.csv", "a,b"), name);
        assertEquals(List.of(name), names(client.containerContents(ACCOUNT, "odd", TOKEN)));
        File target = this.dir.resolve("out.csv").toFile();
        client.objectDownload(ACCOUNT, "odd", TOKEN, target, name);
        assertEquals("a,b", Files.readString(target.toPath()));
        assertEquals(List.of("1"), client.objectMetaDataRetrieval(ACCOUNT, "odd", TOKEN, name).get("x-object-version"));
        client.objectDeletion(ACCOUNT, "odd", TOKEN, name);
        assertTrue(client.containerContents(ACCOUNT, "odd", TOKEN).getData().isEmpty());
    }

    @Test
    void expiringObjectsAreListedWithDeleteAtAndThenGone() throws Exception {
        client.containerCreation(ACCOUNT, "tmp", false, TOKEN);
        // A 1 in the seventh argument makes t.txt expire, as the listing after the sleep shows;
        // u.txt instead gets an epoch-seconds time one hour ahead.
        client.objectUpload(ACCOUNT, "tmp", TOKEN, file("t.txt", "t"), "t.txt", null, 1L, null, null);
        client.objectUpload(ACCOUNT, "tmp", TOKEN, file("u.txt", "u"), "u.txt", null, null, System.currentTimeMillis() / 1000 + 3600, null);
        assertNotNull(client.objectMetaDataRetrieval(ACCOUNT, "tmp", TOKEN, "t.txt").get("x-object-delete-at"));
        // Before expiry both objects are listed, and each one carries deleteAt.
        assertTrue(client.containerContents(ACCOUNT, "tmp", TOKEN).getData().stream().allMatch(o -> o.getDeleteAt() != null));
        // Waits 1.2 s, past t.txt's one second, so only u.txt should remain.
        Thread.sleep(1200);
        assertEquals(List.of("u.txt"), names(client.containerContents(ACCOUNT, "tmp", TOKEN)));
    }

    @Test
    void contentsAreFilteredByPrefixAndLatestAndOrdered() throws Exception {
        client.containerCreation(ACCOUNT, "list", true, TOKEN);
        // Each file's content is its name; "b/1" is uploaded twice, so it ends up with versions 1
        // and 2.
        for (String name : new String[] {"b/1", "a/1", "b/2", "b/1"}) {
            client.objectUpload(ACCOUNT, "list", TOKEN, file("x", name), name);
        }
        // The default listing shows only the latest version of each name, in ascending name order.
        assertEquals(List.of("a/1", "b/1", "b/2"), names(client.containerContents(ACCOUNT, "list", TOKEN)));
        assertEquals(List.of("b/1", "b/2"), names(client.containerContents(ACCOUNT, "list", "b/", TOKEN)));
        // Passing false lists every version under prefix "b/", ordered by version descending: b/1
        // v2 first, then the two version 1 entries.
        ContainerContentsResponse all = client.containerContents(ACCOUNT, "list", "b/", false, ContainerContentsOrderBy.VERSION, ContainerContentsOrderDirection.DESC, TOKEN);
        assertEquals(List.of("b/1", "b/2", "b/1"), names(all));
        assertEquals(List.of(2, 1, 1), all.getData().stream().map(ObjectDetail::getVersion).collect(Collectors.toList()));
        // A null prefix lists the whole container; true keeps only the latest versions, here
        // ordered by name descending.
        assertEquals(List.of("b/2", "b/1", "a/1"), names(client.containerContents(ACCOUNT, "list", null, true, ContainerContentsOrderBy.NAME, ContainerContentsOrderDirection.DESC, TOKEN)));
    }

    private static List<String> names(final ContainerContentsResponse response) {
        return response.getData().stream().map(ObjectDetail::getName).collect(Collectors.toList());
    }

    @Test
    void errorStatusesMapToErrorCodes() throws Exception {
        assertEquals(ErrorCode.NOT_FOUND, assertThrows(ClientException.class, () -> client.containerContents(ACCOUNT, "missing", TOKEN)).getErrorCode());
        client.containerCreation(ACCOUNT, "twice", TOKEN);
        ClientException conflict = assertThrows(ClientException.class, () -> client.containerCreation(ACCOUNT, "twice", TOKEN));
        assertEquals(ErrorCode.CONFLICT, conflict.getErrorCode());
        // The exception's message is the error code's text, here "conflict".
        assertEquals(ErrorCode.CONFLICT.getCode(), conflict.getMessage());
        File content = file("e.txt", "e");
        // A checksum of "0000" does not match the file's content, so the upload is refused with
        // UNPROCESSABLE.
        assertEquals(ErrorCode.UNPROCESSABLE, assertThrows(ClientException.class, () -> client.objectUpload(ACCOUNT, "twice", TOKEN, content, "e.txt", "0000")).getErrorCode());
        // A null token makes skipHeader true, so the request goes without a header and the server
        // answers UNAUTHORIZED.
        assertEquals(ErrorCode.UNAUTHORIZED, assertThrows(ClientException.class, () -> client.containerList(ACCOUNT, new YassosAccountTokenAuthProvider(null))).getErrorCode());
    }

    @Test
    void blankNamesAreRefusedBeforeAnyRequest() throws Exception {
        // Nothing listens on port 1, so any request would fail to connect; an
        // IllegalArgumentClientException shows the check ran before a request was sent.
        try (YassosHttpClient unreachable = new YassosHttpClient("http://127.0.0.1:1")) {
            assertThrows(IllegalArgumentClientException.class, () -> unreachable.containerCreation(ACCOUNT, " ", TOKEN));
            assertThrows(IllegalArgumentClientException.class, () -> unreachable.objectDeletion(ACCOUNT, "c", TOKEN, ""));
            // A null auth provider is refused in the same way as a blank name.
            assertThrows(IllegalArgumentClientException.class, () -> unreachable.containerList(ACCOUNT, null));
        }
    }

    @Test
    void checksumIsSha256HexOfTheFile() throws Exception {
        // The expected value is the SHA-256 hex digest of "hello".
        assertEquals("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824", ChecksumUtil.getSha256Hex(file("h", "hello")));
        // Reading a missing file fails, and the failure surfaces as ChecksumException.
        assertThrows(ChecksumException.class, () -> ChecksumUtil.getSha256Hex(this.dir.resolve("missing").toFile()));
    }
}
