/* Stand-in of the SolreVex host API, not the host: the registered repositories; it stores an IOObject into one as "<name>.ioo", by Java serialization. */
package com.solrevex.repository;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.repository.versioned.FilesystemRepositoryAdapter;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class RepositoryManager {
    public static final String IOO_SUFFIX = ".ioo";
    private static final RepositoryManager INSTANCE = new RepositoryManager();
    private final Map<String, FilesystemRepositoryAdapter> repositories = new ConcurrentHashMap<>();

    private RepositoryManager() {
    }

    /** @param accessor the host's repository accessor; may be null. */
    public static RepositoryManager getInstance(Object accessor) {
        return INSTANCE;
    }

    public void register(FilesystemRepositoryAdapter repository) {
        repositories.put(repository.getName(), repository);
    }

    public void unregister(FilesystemRepositoryAdapter repository) {
        repositories.remove(repository.getName());
    }

    /** @return the file at the location. */
    public Path resolve(RepositoryLocation location) throws RepositoryException {
        FilesystemRepositoryAdapter repository = repositories.get(location.getRepositoryName());
        if (repository == null) {
            throw new RepositoryException("No repository named '" + location.getRepositoryName() + "'");
        }
        return repository.getRoot().resolve(location.getPath());
    }

    public void store(IOObject ioobject, RepositoryLocation location, Operator operator) throws RepositoryException {
        Path entry = resolve(location);
        Path target = entry.resolveSibling(entry.getFileName() + IOO_SUFFIX);
        try (OutputStream out = Files.newOutputStream(target); ObjectOutputStream objects = new ObjectOutputStream(out)) {
            objects.writeObject(ioobject);
        } catch (IOException e) {
            throw new RepositoryException("Cannot store at " + location + ": " + e.getMessage(), e);
        }
    }
}
