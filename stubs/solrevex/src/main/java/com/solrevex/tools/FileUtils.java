/* Stand-in of the SolreVex host API, not the host: file name helpers. */
package com.solrevex.tools;

public final class FileUtils {

    private FileUtils() {
    }

    /** @return the name without its last ".suffix", or the name when it has none. */
    public static String removeSuffix(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
