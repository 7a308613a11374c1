/* Stand-in of the SolreVex host API, not the host: a repository failure. */
package com.solrevex.repository;

public class RepositoryException extends Exception {

    public RepositoryException(String message) {
        super(message);
    }

    public RepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
