package com.lanveto.yassos.client;

/**
 * Supplies the header that authenticates an account's calls (containers and objects).
 */
public interface YassosAccountAuthProvider {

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
