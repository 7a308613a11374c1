/* Stand-in of the SolreVex host API, not the host: the host's log. */
package com.solrevex.tools;

import java.util.logging.Logger;

public final class LogService {

    private LogService() {
    }

    public static Logger getRoot() {
        return Logger.getLogger("com.solrevex");
    }
}
