package com.solrevex.extension.yassos_connector.util;

import com.lanveto.yassos.client.response.ContainerContentsResponse;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;

import java.util.Arrays;
import java.util.List;

/**
 * Helper class for converting a Yassos's object details list from a container into a SolreVex's in-memory ExampleSet
 * table. These tables have the following columns:
 * <ul>
 *     <li>name</li>
 *     <li>version</li>
 *     <li>createdAt</li>
 *     <li>updatedAt</li>
 *     <li>deleteAt</li>
 * </ul>
 */
public final class ListContentsToTableConverter {

    /**
     * Prevent instantiation.
     */
    private ListContentsToTableConverter() {
        // Throwing here also blocks instantiation through reflection.
        throw new IllegalStateException("Utility class");
    }

    /**
     * Returns an empty table.
     *
     * @return the empty table
     */
    public static Table getEmptyTable() {
        // Create a row writer from a list of column names and a list of column types
        MixedRowWriter writer = Writers.mixedRowWriter(LABELS, COLUMN_TYPES, false);
        // Instantiate a table from the current contents
        return writer.create();
    }

    /**
     * Converts a given {@link ContainerContentsResponse} containing a list of a container's object details into a
     * {@link Table} instance.
     *
     * @param response
     *          the result of listing a container's contents.
     * @return the table
     */
    public static Table convert(final ContainerContentsResponse response) {
        // Create a row writer from a list of column names and a list of column types
        MixedRowWriter writer = Writers.mixedRowWriter(LABELS, COLUMN_TYPES, false);
        // One row per object
        for (ContainerContentsResponse.ContainerContentsDetail c : response.getData()) {
            // Each object becomes one row, in response order. An empty list gives a table with the
            // headers and no rows.
            appendDetail(writer, c);
        }
        // Instantiate a table from the current contents
        return writer.create();
    }

    /**
     * Append a detail of an object in a container into the table row.
     */
    public static void appendDetail(final MixedRowWriter writer, final ContainerContentsResponse.ContainerContentsDetail detail) {
        // Create a new row.
        writer.move();
        // Perform copies with proper conversion
        writer.set(0, detail.getName());
        // The version goes into an INTEGER_53_BIT column, so only whole numbers up to 2^53 are
        // stored exactly.
        writer.set(1, detail.getVersion());
        writer.set(2, detail.getCreatedAt());
        writer.set(3, detail.getUpdatedAt());
        // Column indices 0 to 4 must match the order of LABELS and COLUMN_TYPES. Adding a
        // column means changing all three places together.
        writer.set(4, detail.getDeleteAt());
    }

    /**
     * List of the table's labels for each column, as a {@link List} of {@link String}s.
     */
    public static List<String> LABELS = Arrays.asList("name", "version", "createdAt", "updatedAt", "deleteAt");

    /**
     * List of the table's column {@link com.solrevex.belt.column.Column.TypeId}.
     */
    public static List<Column.TypeId> COLUMN_TYPES = Arrays.asList(Column.TypeId.NOMINAL, Column.TypeId.INTEGER_53_BIT, Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.NOMINAL);

}
