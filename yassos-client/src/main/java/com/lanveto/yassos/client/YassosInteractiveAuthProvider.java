package com.lanveto.yassos.client;

/**
 * Supplies the header that authenticates the interactive login that exchanges credentials for an account's token.
 */
public interface YassosInteractiveAuthProvider {

    /**
     * @return true when the request is sent without an authentication header.
     */
    boolean skipHeader();

    /**
     * @return the name of the authentication header.
     */
    String getHeaderKey();

    /**
     * @return the value of the authentication header.
     */
    String getHeaderValue();
}
