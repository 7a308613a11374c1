package com.solrevex.extension.yassos_connector.util;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Helper class for converting a Yassos's object metadata, the response headers of an object, into a SolreVex's
 * in-memory ExampleSet table. These tables have the following columns:
 * <ul>
 *     <li>key</li>
 *     <li>value</li>
 * </ul>
 */
public final class ObjectMetadataToTableConverter {

    /**
     * Prevent instantiation.
     */
    private ObjectMetadataToTableConverter() {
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
     * Converts the given response headers of an object into a {@link Table} instance, one row per header.
     *
     * @param response
     *          the headers of an object, each with its values.
     * @return the table
     */
    public static Table convert(final Map<String, List<String>> response) {
        // Create a row writer from a list of column names and a list of column types
        MixedRowWriter writer = Writers.mixedRowWriter(LABELS, COLUMN_TYPES, false);
        // One row per header, its values joined by commas
        response.forEach((key, values) -> appendDetail(writer, key, String.join(",", values)));
        // Instantiate a table from the current contents
        return writer.create();
    }

    /**
     * Append a header of an object into the table row.
     */
    public static void appendDetail(final MixedRowWriter writer, final String key, final String value) {
        // Create a new row.
        writer.move();
        // Rows follow the iteration order of the given map, so their order is not fixed. Callers
        // find a header by searching the key column, as the metadata test does.
        writer.set(0, key);
        // A header with several values arrives already joined. For example, ["a", "b"] becomes
        // "a,b", and an empty value list becomes the empty string.
        writer.set(1, value);
    }

    /**
     * List of the table's labels for each column, as a {@link List} of {@link String}s.
     */
    public static List<String> LABELS = Arrays.asList("key", "value");

    /**
     * List of the table's column {@link com.solrevex.belt.column.Column.TypeId}.
     */
    public static List<Column.TypeId> COLUMN_TYPES = Arrays.asList(Column.TypeId.NOMINAL, Column.TypeId.NOMINAL);

}
