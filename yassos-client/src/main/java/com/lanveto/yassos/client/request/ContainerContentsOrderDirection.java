package com.lanveto.yassos.client.request;

/**
 * Names the direction a container's contents are ordered in; {@link #getValue()} is sent as the query value.
 */
public enum ContainerContentsOrderDirection {
    /**
     * The lowercase value is what goes into the query; DESC sends "desc".
     */
    ASC("asc"),
    DESC("desc");

    private final String value;

    ContainerContentsOrderDirection(final String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
