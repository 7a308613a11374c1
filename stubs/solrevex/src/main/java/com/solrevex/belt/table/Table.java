/* Stand-in of the SolreVex host API, not the host: an immutable table of labelled columns, readable by column label and row. */
package com.solrevex.belt.table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Table implements Serializable {
    private final List<String> labels;
    private final List<Object[]> rows;

    Table(List<String> labels, List<Object[]> rows) {
        this.labels = new ArrayList<>(labels);
        this.rows = new ArrayList<>(rows);
    }

    public List<String> labels() {
        return new ArrayList<>(labels);
    }

    public int height() {
        return rows.size();
    }

    /** @return the value of the labelled column in the given row. */
    public Object get(String label, int row) {
        int column = labels.indexOf(label);
        if (column < 0) {
            throw new IllegalArgumentException("No column '" + label + "'");
        }
        return rows.get(row)[column];
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(String.join(" | ", labels));
        for (Object[] row : rows) {
            builder.append(System.lineSeparator());
            for (int i = 0; i < row.length; i++) {
                builder.append(i == 0 ? "" : " | ").append(row[i]);
            }
        }
        return builder.toString();
    }
}
