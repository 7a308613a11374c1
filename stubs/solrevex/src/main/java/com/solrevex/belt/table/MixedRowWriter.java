/* Stand-in of the SolreVex host API, not the host: writes a table row by row, each value converted to its column's type. */
package com.solrevex.belt.table;

import com.solrevex.belt.column.Column;

import java.util.ArrayList;
import java.util.List;

public class MixedRowWriter {
    private final List<String> labels;
    private final List<Column.TypeId> types;
    private final List<Object[]> rows = new ArrayList<>();

    MixedRowWriter(List<String> labels, List<Column.TypeId> types) {
        this.labels = labels;
        this.types = types;
    }

    /** Starts a new row. */
    public void move() {
        rows.add(new Object[labels.size()]);
    }

    /** Sets a value of the current row: a nominal column keeps text, an integer column a long. */
    public void set(int column, Object value) {
        Object converted = value;
        if (value != null) {
            converted = types.get(column) == Column.TypeId.INTEGER_53_BIT ? ((Number) value).longValue() : value.toString();
        }
        rows.get(rows.size() - 1)[column] = converted;
    }

    public Table create() {
        return new Table(labels, rows);
    }
}
