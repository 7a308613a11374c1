package com.solrevex.extension.yassos_connector.util;

import com.lanveto.yassos.client.response.ContainerResponse;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.MixedRowWriter;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.Writers;

import java.util.Arrays;
import java.util.List;

/**
 * Helper class for converting a Yassos's container metadata information into a SolreVex's in-memory ExampleSet table.
 * These tables have the following columns:
 * <ul>
 *     <li>name</li>
 *     <li>versioning</li>
 *     <li>createdAt</li>
 *     <li>updatedAt</li>
 * </ul>
 */
public final class CreateContainerToTableConverter {

    /**
     * Prevent instantiation.
     */
    private CreateContainerToTableConverter() {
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
     * Converts a given {@link ContainerResponse} containing a created container's details into a {@link Table} instance.
     *
     * @param response
     *          the result of a successful container creation.
     * @return the table
     */
    public static Table convert(final ContainerResponse response) {
        // Create a row writer from a list of column names and a list of column types
        MixedRowWriter writer = Writers.mixedRowWriter(LABELS, COLUMN_TYPES, false);
        // Get detail row
        appendDetail(writer, response.getData());
        // Instantiate a table from the current contents
        return writer.create();
    }

    /**
     * Append a detail of a container into the table row.
     */
    public static void appendDetail(final MixedRowWriter writer, final ContainerResponse.ContainerDetail detail) {
        // Create a new row.
        writer.move();
        // Perform copies with proper conversion
        writer.set(0, detail.getName());
        // Versioning is stored as the text "true" or "false" because every column is nominal.
        writer.set(1, String.valueOf(detail.isVersioning()));
        // The creation and update times are copied as given into nominal columns, without any date
        // conversion.
        writer.set(2, detail.getCreatedAt());
        writer.set(3, detail.getUpdatedAt());
    }

    /**
     * List of the table's labels for each column, as a {@link List} of {@link String}s.
     */
    public static List<String> LABELS = Arrays.asList("name", "versioning", "createdAt", "updatedAt");

    /**
     * List of the table's column {@link com.solrevex.belt.column.Column.TypeId}.
     */
    public static List<Column.TypeId> COLUMN_TYPES = Arrays.asList(Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.NOMINAL, Column.TypeId.NOMINAL);

}
