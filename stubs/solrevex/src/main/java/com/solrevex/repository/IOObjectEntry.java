/* Stand-in of the SolreVex host API, not the host: an entry that holds an IOObject. */
package com.solrevex.repository;

import com.solrevex.operator.IOObject;

public interface IOObjectEntry extends DataEntry {

    /** @param progressListener the host's progress listener; may be null. */
    IOObject retrieveData(Object progressListener) throws RepositoryException;
}
