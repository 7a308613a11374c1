package com.lanveto.yassos.client.request;

/**
 * Names the field a container's contents are ordered by; {@link #getValue()} is sent as the query value.
 */
public enum ContainerContentsOrderBy {
    /**
     * The values are camelCase field names, not the constant names; CREATED_AT sends "createdAt".
     */
    NAME("name"),
    VERSION("version"),
    CREATED_AT("createdAt"),
    UPDATED_AT("updatedAt"),
    DELETE_AT("deleteAt");

    private final String value;

    ContainerContentsOrderBy(final String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
