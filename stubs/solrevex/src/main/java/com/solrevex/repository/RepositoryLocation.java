/* Stand-in of the SolreVex host API, not the host: a place in a registered repository: the repository's name and a path inside it ("" for its root). */
package com.solrevex.repository;

public class RepositoryLocation {
    private final String repositoryName;
    private final String path;
    private final RepositoryLocationType type;

    public RepositoryLocation(String repositoryName, String path, RepositoryLocationType type) {
        this.repositoryName = repositoryName;
        this.path = path;
        this.type = type;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public String getPath() {
        return path;
    }

    public RepositoryLocationType getLocationType() {
        return type;
    }

    @Override
    public String toString() {
        return "//" + repositoryName + "/" + path;
    }
}
