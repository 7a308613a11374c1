/* Stand-in of the SolreVex host API, not the host: a table as an IOObject. */
package com.solrevex.adaption.belt;

import com.solrevex.belt.table.Table;
import com.solrevex.operator.Annotations;
import com.solrevex.operator.IOObject;

public class IOTable implements IOObject {
    private final Table table;
    private final Annotations annotations = new Annotations();

    public IOTable(Table table) {
        this.table = table;
    }

    public Table getTable() {
        return table;
    }

    @Override
    public Annotations getAnnotations() {
        return annotations;
    }

    @Override
    public String toString() {
        return table + (annotations.isEmpty() ? "" : System.lineSeparator() + "annotations: " + annotations);
    }
}
