/* Stand-in of the SolreVex host API, not the host: an entry that holds any other file. */
package com.solrevex.repository;

public interface BinaryEntry extends DataEntry {
}
