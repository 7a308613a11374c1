/* Stand-in of the SolreVex host API, not the host: an entry that is one file of a filesystem repository: an IOObject entry for a ".ioo" file, a binary
 * entry for any other. */
package com.solrevex.repository.versioned;

import com.solrevex.operator.IOObject;
import com.solrevex.repository.BinaryEntry;
import com.solrevex.repository.DataEntry;
import com.solrevex.repository.IOObjectEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationType;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class BasicEntry implements DataEntry {
    private final Path file;
    private final RepositoryLocation location;

    private BasicEntry(String repositoryName, Path file) {
        this.file = file;
        this.location = new RepositoryLocation(repositoryName, file.getFileName().toString(), RepositoryLocationType.DATA_ENTRY);
    }

    static BasicEntry of(String repositoryName, Path file) {
        return file.getFileName().toString().endsWith(RepositoryManager.IOO_SUFFIX)
                ? new IOObjectFile(repositoryName, file) : new BinaryFile(repositoryName, file);
    }

    Path getFile() {
        return file;
    }

    /** @return the file name without its suffix. */
    @Override
    public String getName() {
        return FileUtils.removeSuffix(file.getFileName().toString());
    }

    @Override
    public RepositoryLocation getLocation() {
        return location;
    }

    private static final class IOObjectFile extends BasicEntry implements IOObjectEntry {

        private IOObjectFile(String repositoryName, Path file) {
            super(repositoryName, file);
        }

        @Override
        public IOObject retrieveData(Object progressListener) throws RepositoryException {
            try (InputStream in = Files.newInputStream(getFile()); ObjectInputStream objects = new ObjectInputStream(in)) {
                return (IOObject) objects.readObject();
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                throw new RepositoryException("Cannot read " + getFile() + ": " + e.getMessage(), e);
            }
        }
    }

    private static final class BinaryFile extends BasicEntry implements BinaryEntry {

        private BinaryFile(String repositoryName, Path file) {
            super(repositoryName, file);
        }
    }
}
