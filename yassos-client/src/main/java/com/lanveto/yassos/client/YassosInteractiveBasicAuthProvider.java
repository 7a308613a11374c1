package com.lanveto.yassos.client;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Authenticates the interactive login with HTTP basic credentials: the account name as user and its password.
 */
public class YassosInteractiveBasicAuthProvider implements YassosInteractiveAuthProvider {
    public static final String HEADER_AUTHORIZATION = "Authorization";

    private final String user;
    private final String password;

    public YassosInteractiveBasicAuthProvider(final String user, final String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * Without a user there are no credentials to send.
     */
    @Override
    public boolean skipHeader() {
        return this.user == null;
    }

    @Override
    public String getHeaderKey() {
        return HEADER_AUTHORIZATION;
    }

    @Override
    public String getHeaderValue() {
        // A null password is sent as empty, so the credentials read "acme:" rather than
        // "acme:null".
        final String credentials = this.user + ":" + (this.password == null ? "" : this.password);
        // UTF-8 bytes, then standard Base64 with padding; for example "acme:secret" becomes
        // "YWNtZTpzZWNyZXQ=".
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
