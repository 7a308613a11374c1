package com.solrevex.extension.yassos_connector;

import com.solrevex.connection.ConnectionHandlerRegistry;
import com.solrevex.extension.yassos_connector.connection.YassosAccountHandler;
import com.solrevex.tools.LogService;
import com.solrevex.tools.TempFileTools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The start of the Yassos connector, called by the host when it loads the extension.
 */
public final class PluginInityassosConnector {

    /** Name of the file cache folder in Java's default temp location. */
    public static final String CACHE_FOLDER_NAME = "yassos-cache";

    /**
     * Read and set only inside the synchronized getYassosCachePath, so the cleanup is registered
     * at most once per class load even with concurrent callers.
     */
    private static boolean cacheCleanupRegistered;

    private PluginInityassosConnector() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Registers the yassos connection handler with the host.
     */
    public static void initPlugin() {
        ConnectionHandlerRegistry.getInstance().registerHandler(YassosAccountHandler.INSTANCE);
    }

    /**
     * The folder of Read Object's file cache, 'yassos-cache' in Java's default temp location; made when needed and
     * cleaned up only at shutdown.
     *
     * @return the cache folder
     */
    public static synchronized Path getYassosCachePath() {
        final Path cachePath = Paths.get(System.getProperty("java.io.tmpdir"), CACHE_FOLDER_NAME);
        try {
            // Does nothing if the folder already exists. A failure is only logged and the path is
            // still returned, so callers hit the problem when they write there.
            Files.createDirectories(cachePath);
        } catch (IOException e) {
            LogService.getRoot().warning(() -> String.format("Cache folder '%s' cannot be created. Reason: %s", cachePath, e.getMessage()));
        }
        if (!cacheCleanupRegistered) {
            TempFileTools.registerCleanup(cachePath);
            cacheCleanupRegistered = true;
        }
        return cachePath;
    }
}
