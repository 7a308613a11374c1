/* Stand-in of the SolreVex host API, not the host: a repository over a folder, each file in it an entry; registered with the RepositoryManager while it
 * lives, unregistered by delete(), which leaves the folder. */
package com.solrevex.repository.versioned;

import com.solrevex.repository.DataEntry;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryLocationType;
import com.solrevex.repository.RepositoryManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FilesystemRepositoryAdapter {
    private final String name;
    private final Path root;

    /**
     * @param createFolder whether a missing folder is made, or refused with FileNotFoundException
     * @param encryptionContext the host's encryption context; not used here
     */
    public FilesystemRepositoryAdapter(String name, String path, boolean createFolder, boolean versioned, String encryptionContext) throws FileNotFoundException {
        this.name = name;
        this.root = Paths.get(path);
        if (!Files.isDirectory(root)) {
            if (!createFolder || !root.toFile().mkdirs()) {
                throw new FileNotFoundException("No folder " + path);
            }
        }
        RepositoryManager.getInstance(null).register(this);
    }

    public String getName() {
        return name;
    }

    public Path getRoot() {
        return root;
    }

    public RepositoryLocation getLocation() {
        return new RepositoryLocation(name, "", RepositoryLocationType.FOLDER);
    }

    /** @return an entry for each file in the folder, by file name. */
    public List<DataEntry> getDataEntries() throws RepositoryException {
        try (Stream<Path> files = Files.list(root)) {
            return files.filter(Files::isRegularFile).sorted().map(file -> BasicEntry.of(name, file)).collect(Collectors.toList());
        } catch (IOException e) {
            throw new RepositoryException("Cannot list " + root + ": " + e.getMessage(), e);
        }
    }

    /** @return the entry of that name (its file name without suffix) and type, or null. */
    public <T extends DataEntry> T locateData(String entryName, Class<T> type, boolean failIfDuplicate) throws RepositoryException {
        return getDataEntries().stream().filter(entry -> entry.getName().equals(entryName) && type.isInstance(entry))
                .map(type::cast).findFirst().orElse(null);
    }

    public Path getRealPath(BasicEntry entry) {
        return entry.getFile();
    }

    public void delete() {
        RepositoryManager.getInstance(null).unregister(this);
    }
}
