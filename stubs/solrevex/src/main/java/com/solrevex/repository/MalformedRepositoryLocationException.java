/* Stand-in of the SolreVex host API, not the host: a repository location that cannot be built. */
package com.solrevex.repository;

public class MalformedRepositoryLocationException extends Exception {

    public MalformedRepositoryLocationException(String message) {
        super(message);
    }
}
