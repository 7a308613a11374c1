/*
 * Stand-in, not the Yassos server: a small in-memory replacement of the Yassos object storage server,
 * written from the calls of the Yassos client (YassosHttpClient) alone, so that the client and the
 * connector can run here. It listens on 127.0.0.1 only and keeps everything in memory.
 */
package com.lanveto.yassos.stub;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Serves info, health, the interactive login, accounts (with an admin token), containers and versioned objects
 * under {@code /api/v1}. An account call needs the account's token in {@code X-Auth-Token}: an unknown or missing
 * token is 401, another account's token 403.
 */
public class YassosServer implements AutoCloseable {
    public static final String VERSION = "stub-1.0";
    private static final String API = "/api/v1";
    private static final String HEADER_AUTH_TOKEN = "X-Auth-Token";
    private static final String HEADER_VERSION = "X-Object-Version";
    private static final String HEADER_META_PREFIX = "X-Object-Meta-";
    private static final String HEADER_DELETE_AT = "X-Object-Delete-At";
    private static final String HEADER_DELETE_AFTER = "X-Object-Delete-After";

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final String adminToken;
    private final Map<String, Account> accounts = new TreeMap<>();

    public YassosServer(final int port, final String adminToken) throws IOException {
        this.adminToken = adminToken;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext(API, this::handle);
    }

    /**
     * Usage: {@code <port> <admin-token> [<account>:<token>:<password> ...]}; port 0 takes any free port.
     */
    public static void main(final String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: java -jar yassos-server-stub.jar <port> <admin-token> [<account>:<token>:<password> ...]");
            System.exit(2);
        }
        final YassosServer server = new YassosServer(Integer.parseInt(args[0]), args[1]);
        for (int i = 2; i < args.length; i++) {
            final String[] account = args[i].split(":", 3);
            if (account.length != 3) {
                System.err.println("An account is given as <account>:<token>:<password>, not: " + args[i]);
                System.exit(2);
            }
            server.addAccount(account[0], account[1], account[2]);
        }
        server.start();
        System.out.println("Yassos server stand-in listening on http://127.0.0.1:" + server.getPort());
    }

    public synchronized void addAccount(final String name, final String token, final String password) {
        this.accounts.put(name, new Account(name, token, password));
    }

    public void start() {
        this.server.start();
    }

    public int getPort() {
        return this.server.getAddress().getPort();
    }

    @Override
    public void close() {
        this.server.stop(0);
    }

    private synchronized void handle(final HttpExchange ex) throws IOException {
        try {
            purgeExpired();
            final String rest = ex.getRequestURI().getPath().substring(API.length()).replaceFirst("^/", "");
            final String[] path = rest.isEmpty() ? new String[0] : rest.split("/", 3);
            final String method = ex.getRequestMethod();
            if (path.length == 0) {
                admin(ex);
                if ("PUT".equals(method)) {
                    createAccount(ex);
                } else if ("GET".equals(method)) {
                    json(ex, 200, this.accounts.values().stream().map(a -> Map.of("name", a.name)).collect(Collectors.toList()));
                } else {
                    throw new Status(405, "method not allowed");
                }
            } else if (path.length == 1 && List.of("info", "health", "auth").contains(path[0]) && "GET".equals(method)) {
                if ("info".equals(path[0])) {
                    json(ex, 200, Map.of("version", VERSION, "timeZone", ZoneId.systemDefault().getId()));
                } else if ("health".equals(path[0])) {
                    json(ex, 200, Map.of("status", "UP"));
                } else {
                    final Account account = login(ex);
                    json(ex, 200, Map.of("name", account.name, "token", account.token));
                }
            } else if (path.length == 1 && "DELETE".equals(method)) {
                admin(ex);
                if (this.accounts.remove(path[0]) == null) {
                    throw new Status(404, "no such account");
                }
                send(ex, 204, null);
            } else if (path.length == 1) {
                accountCall(ex, account(ex, path[0]), method);
            } else {
                final Account account = account(ex, path[0]);
                final Container container = account.containers.get(path[1]);
                if (container == null) {
                    throw new Status(404, "no such container");
                }
                if (path.length == 2) {
                    containerCall(ex, account, container, method);
                } else {
                    objectCall(ex, container, path[2], method);
                }
            }
        } catch (Status s) {
            send(ex, s.code, s.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void accountCall(final HttpExchange ex, final Account account, final String method) throws IOException {
        if ("GET".equals(method)) {
            json(ex, 200, account.containers.values().stream().map(Container::detail).collect(Collectors.toList()));
        } else if ("PUT".equals(method)) {
            final JsonNode body = body(ex);
            final String name = body.path("containerName").asText("");
            if (name.isBlank() || name.contains("/")) {
                throw new Status(400, "a container name is required");
            }
            if (account.containers.containsKey(name)) {
                throw new Status(409, "container exists");
            }
            final Container container = new Container(name, body.path("versioning").asBoolean(false));
            account.containers.put(name, container);
            json(ex, 201, container.detail());
        } else {
            throw new Status(405, "method not allowed");
        }
    }

    private void containerCall(final HttpExchange ex, final Account account, final Container container, final String method) throws IOException {
        if ("GET".equals(method)) {
            final Map<String, String> query = query(ex);
            final String prefix = query.getOrDefault("prefix", "");
            List<StoredObject> objects = container.objects.stream().filter(o -> o.name.startsWith(prefix)).collect(Collectors.toList());
            if (!"false".equals(query.get("latest"))) {
                objects = objects.stream().filter(o -> o == container.latest(o.name)).collect(Collectors.toList());
            }
            Comparator<StoredObject> order = order(query.getOrDefault("orderBy", "name"));
            if ("desc".equals(query.get("orderDirection"))) {
                order = order.reversed();
            } else if (query.containsKey("orderDirection") && !"asc".equals(query.get("orderDirection"))) {
                throw new Status(400, "unknown order direction");
            }
            objects.sort(order);
            json(ex, 200, objects.stream().map(StoredObject::detail).collect(Collectors.toList()));
        } else if ("DELETE".equals(method)) {
            account.containers.remove(container.name);
            send(ex, 204, null);
        } else {
            throw new Status(405, "method not allowed");
        }
    }

    private void objectCall(final HttpExchange ex, final Container container, final String name, final String method) throws IOException {
        final Headers headers = ex.getRequestHeaders();
        if ("PUT".equals(method)) {
            final byte[] content = filePart(headers.getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
            final String etag = sha256Hex(content);
            if (headers.containsKey("Etag") && !etag.equalsIgnoreCase(headers.getFirst("Etag"))) {
                throw new Status(422, "the Etag does not match the content");
            }
            final StoredObject previous = container.latest(name);
            final StoredObject object = new StoredObject(name, content, etag);
            // A versioned container keeps every version; otherwise the new content replaces the old one.
            if (container.versioning) {
                object.version = previous == null ? 1 : previous.version + 1;
            } else if (previous != null) {
                object.createdAt = previous.createdAt;
                container.objects.remove(previous);
            }
            // X-Object-Delete-After, in seconds from now, takes precedence over X-Object-Delete-At, in epoch seconds.
            if (headers.containsKey(HEADER_DELETE_AFTER)) {
                object.deleteAt = Instant.now().plusSeconds(number(headers.getFirst(HEADER_DELETE_AFTER)));
            } else if (headers.containsKey(HEADER_DELETE_AT)) {
                object.deleteAt = Instant.ofEpochSecond(number(headers.getFirst(HEADER_DELETE_AT)));
            }
            headers.forEach((key, values) -> {
                if (key.toLowerCase(Locale.ROOT).startsWith(HEADER_META_PREFIX.toLowerCase(Locale.ROOT))) {
                    object.metadata.put(key.substring(HEADER_META_PREFIX.length()).toLowerCase(Locale.ROOT), values.get(0));
                }
            });
            container.objects.add(object);
            container.updatedAt = Instant.now();
            object.writeHeaders(ex.getResponseHeaders());
            send(ex, 201, null);
            return;
        }
        final String version = headers.getFirst(HEADER_VERSION);
        final List<StoredObject> matches = container.objects.stream()
            .filter(o -> o.name.equals(name) && (version == null || o.version == number(version)))
            .collect(Collectors.toList());
        if (matches.isEmpty()) {
            throw new Status(404, "no such object");
        }
        if ("DELETE".equals(method)) {
            container.objects.removeAll(matches);
            send(ex, 204, null);
        } else if ("GET".equals(method) || "HEAD".equals(method)) {
            final StoredObject object = version == null ? container.latest(name) : matches.get(0);
            object.writeHeaders(ex.getResponseHeaders());
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            send(ex, 200, object.content);
        } else {
            throw new Status(405, "method not allowed");
        }
    }

    private void createAccount(final HttpExchange ex) throws IOException {
        final String name = body(ex).path("accountName").asText("");
        if (name.isBlank() || name.contains("/")) {
            throw new Status(400, "an account name is required");
        }
        if (this.accounts.containsKey(name)) {
            throw new Status(409, "account exists");
        }
        final Account account = new Account(name, UUID.randomUUID().toString(), null);
        this.accounts.put(name, account);
        json(ex, 201, Map.of("name", account.name, "token", account.token));
    }

    /** Exchanges HTTP basic credentials, the account name and its password, for the account. */
    private Account login(final HttpExchange ex) {
        final String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            throw new Status(401, "basic credentials required");
        }
        final String[] credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        } catch (IllegalArgumentException e) {
            throw new Status(401, "malformed credentials");
        }
        final Account account = this.accounts.get(credentials[0]);
        if (account == null || account.password == null || credentials.length < 2 || !account.password.equals(credentials[1])) {
            throw new Status(401, "wrong user or password");
        }
        return account;
    }

    private void admin(final HttpExchange ex) {
        final String token = ex.getRequestHeaders().getFirst(HEADER_AUTH_TOKEN);
        if (token == null || !token.equals(this.adminToken)) {
            throw new Status(isAccountToken(token) ? 403 : 401, "admin token required");
        }
    }

    private Account account(final HttpExchange ex, final String name) {
        final String token = ex.getRequestHeaders().getFirst(HEADER_AUTH_TOKEN);
        if (!isAccountToken(token)) {
            throw new Status(401, "unknown token");
        }
        final Account account = this.accounts.get(name);
        if (account == null) {
            throw new Status(404, "no such account");
        }
        if (!account.token.equals(token)) {
            throw new Status(403, "the token is another account's");
        }
        return account;
    }

    private boolean isAccountToken(final String token) {
        return token != null && this.accounts.values().stream().anyMatch(a -> a.token.equals(token));
    }

    private void purgeExpired() {
        final Instant now = Instant.now();
        this.accounts.values().forEach(a -> a.containers.values()
            .forEach(c -> c.objects.removeIf(o -> o.deleteAt != null && !o.deleteAt.isAfter(now))));
    }

    private static Comparator<StoredObject> order(final String orderBy) {
        final Comparator<StoredObject> byName = Comparator.comparing(o -> o.name);
        final Comparator<StoredObject> tieBreak = byName.thenComparingInt(o -> o.version);
        switch (orderBy) {
            case "name":
                return tieBreak;
            case "version":
                return Comparator.<StoredObject>comparingInt(o -> o.version).thenComparing(tieBreak);
            case "createdAt":
                return Comparator.<StoredObject, Instant>comparing(o -> o.createdAt).thenComparing(tieBreak);
            case "updatedAt":
                return Comparator.<StoredObject, Instant>comparing(o -> o.updatedAt).thenComparing(tieBreak);
            case "deleteAt":
                return Comparator.<StoredObject, Instant>comparing(o -> o.deleteAt, Comparator.nullsLast(Comparator.naturalOrder())).thenComparing(tieBreak);
            default:
                throw new Status(400, "unknown order");
        }
    }

    private JsonNode body(final HttpExchange ex) throws IOException {
        try {
            final JsonNode body = this.mapper.readTree(ex.getRequestBody());
            if (body == null || !body.isObject()) {
                throw new Status(400, "a JSON object is required");
            }
            return body;
        } catch (JsonProcessingException e) {
            throw new Status(400, "malformed JSON");
        }
    }

    private static Map<String, String> query(final HttpExchange ex) {
        final Map<String, String> query = new HashMap<>();
        final String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                final String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static long number(final String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new Status(400, "not a number: " + value);
        }
    }

    /** Returns the content of the multipart form part named "file". */
    private static byte[] filePart(final String contentType, final byte[] body) {
        final int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            throw new Status(400, "a multipart body is required");
        }
        final byte[] delimiter = ("\r\n--" + contentType.substring(at + 9).split(";")[0].replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        final byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            final int headersStart = start + delimiter.length + 2;
            final int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            final int next = headersEnd < 0 ? -1 : indexOf(data, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            if (new String(data, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1).contains("name=\"file\"")) {
                return Arrays.copyOfRange(data, headersEnd + 4, next);
            }
            start = next;
        }
        throw new Status(400, "the multipart part 'file' is missing");
    }

    private static int indexOf(final byte[] data, final byte[] pattern, final int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String sha256Hex(final byte[] content) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void json(final HttpExchange ex, final int status, final Object data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, status, this.mapper.writeValueAsBytes(Map.of("data", data)));
    }

    private static void send(final HttpExchange ex, final int status, final byte[] body) throws IOException {
        if (body == null || body.length == 0 || "HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** An error status with its reason, answered to the client. */
    private static final class Status extends RuntimeException {
        private final int code;

        Status(final int code, final String reason) {
            super(reason);
            this.code = code;
        }
    }

    private static final class Account {
        private final String name;
        private final String token;
        private final String password;
        private final Map<String, Container> containers = new TreeMap<>();

        Account(final String name, final String token, final String password) {
            this.name = name;
            this.token = token;
            this.password = password;
        }
    }

    private static final class Container {
        private final String name;
        private final boolean versioning;
        private final Instant createdAt = Instant.now();
        private Instant updatedAt = this.createdAt;
        private final List<StoredObject> objects = new ArrayList<>();

        Container(final String name, final boolean versioning) {
            this.name = name;
            this.versioning = versioning;
        }

        StoredObject latest(final String name) {
            return this.objects.stream().filter(o -> o.name.equals(name)).max(Comparator.comparingInt(o -> o.version)).orElse(null);
        }

        Map<String, Object> detail() {
            return Map.of("name", this.name, "versioning", this.versioning, "createdAt", this.createdAt.toString(), "updatedAt", this.updatedAt.toString());
        }
    }

    private static final class StoredObject {
        private final String name;
        private final byte[] content;
        private final String etag;
        private final Map<String, String> metadata = new LinkedHashMap<>();
        private int version = 1;
        private Instant createdAt = Instant.now();
        private final Instant updatedAt = this.createdAt;
        private Instant deleteAt;

        StoredObject(final String name, final byte[] content, final String etag) {
            this.name = name;
            this.content = content;
            this.etag = etag;
        }

        Map<String, Object> detail() {
            final Map<String, Object> detail = new LinkedHashMap<>();
            detail.put("name", this.name);
            detail.put("version", this.version);
            detail.put("createdAt", this.createdAt.toString());
            detail.put("updatedAt", this.updatedAt.toString());
            detail.put("deleteAt", this.deleteAt == null ? null : this.deleteAt.toString());
            return detail;
        }

        void writeHeaders(final Headers headers) {
            headers.set("Etag", this.etag);
            headers.set(HEADER_VERSION, String.valueOf(this.version));
            this.metadata.forEach((key, value) -> headers.set(HEADER_META_PREFIX + key, value));
            if (this.deleteAt != null) {
                headers.set(HEADER_DELETE_AT, String.valueOf(this.deleteAt.getEpochSecond()));
            }
        }
    }
}
