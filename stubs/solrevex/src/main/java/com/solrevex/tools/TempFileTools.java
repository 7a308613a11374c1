/* Stand-in of the SolreVex host API, not the host: temporary files of the host. */
package com.solrevex.tools;

import java.nio.file.Path;

public final class TempFileTools {

    private TempFileTools() {
    }

    /** Deletes the file or folder, with what it holds, when the JVM exits. */
    public static void registerCleanup(Path path) {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> org.apache.commons.io.FileUtils.deleteQuietly(path.toFile())));
    }
}
