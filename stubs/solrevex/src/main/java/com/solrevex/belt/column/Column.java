/* Stand-in of the SolreVex host API, not the host: the column types of a table. */
package com.solrevex.belt.column;

public interface Column {

    /** The types a column's values can have. */
    enum TypeId { NOMINAL, INTEGER_53_BIT }
}
