/* Stand-in of the SolreVex host API, not the host: an entry of a repository that holds data. */
package com.solrevex.repository;

public interface DataEntry {

    String getName();

    RepositoryLocation getLocation();
}
