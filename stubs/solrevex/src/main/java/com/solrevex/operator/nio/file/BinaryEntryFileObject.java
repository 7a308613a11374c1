/* Stand-in of the SolreVex host API, not the host: a binary repository entry as an IOObject. Its content is copied when it is made, so it stays readable
 * after the folder that held the entry is deleted. */
package com.solrevex.operator.nio.file;

import com.solrevex.operator.Annotations;
import com.solrevex.operator.IOObject;
import com.solrevex.repository.RepositoryException;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.repository.RepositoryManager;
import com.solrevex.tools.TempFileTools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class BinaryEntryFileObject implements IOObject {
    private final Annotations annotations = new Annotations();
    private final File file;

    public BinaryEntryFileObject(RepositoryLocation location) throws RepositoryException {
        Path source = RepositoryManager.getInstance(null).resolve(location);
        try {
            Path copy = Files.createTempFile("binary-entry-", "-" + source.getFileName());
            TempFileTools.registerCleanup(copy);
            this.file = Files.copy(source, copy, StandardCopyOption.REPLACE_EXISTING).toFile();
        } catch (IOException e) {
            throw new RepositoryException("Cannot read binary entry " + location + ": " + e.getMessage(), e);
        }
    }

    public File getFile() {
        return file;
    }

    @Override
    public Annotations getAnnotations() {
        return annotations;
    }

    @Override
    public String toString() {
        return "Binary file " + file.getName() + " (" + file.length() + " bytes)";
    }
}
