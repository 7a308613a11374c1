package com.lanveto.yassos.client;

import com.lanveto.relocation.yassos.org.apache.commons.lang3.StringUtils;

/**
 * Authenticates an account's calls with the account's token, sent as the {@link #HEADER_AUTH_TOKEN} header.
 */
public class YassosAccountTokenAuthProvider implements YassosAccountAuthProvider {
    public static final String HEADER_AUTH_TOKEN = "X-Auth-Token";

    /**
     * Null, empty and whitespace-only tokens all count as missing.
     */
    private final String token;

    public YassosAccountTokenAuthProvider(final String token) {
        this.token = token;
    }

    /**
     * Without a token there is no header to send.
     */
    @Override
    public boolean skipHeader() {
        return StringUtils.isBlank(this.token);
    }

    @Override
    public String getHeaderKey() {
        return HEADER_AUTH_TOKEN;
    }

    @Override
    public String getHeaderValue() {
        // Returned untrimmed, so spaces around a non-blank token reach the header.
        return this.token;
    }
}
