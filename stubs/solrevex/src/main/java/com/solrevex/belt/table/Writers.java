/* Stand-in of the SolreVex host API, not the host: makes table writers. */
package com.solrevex.belt.table;

import com.solrevex.belt.column.Column;

import java.util.List;

public final class Writers {

    private Writers() {
    }

    public static MixedRowWriter mixedRowWriter(List<String> labels, List<Column.TypeId> types, boolean initialize) {
        return new MixedRowWriter(labels, types);
    }
}
