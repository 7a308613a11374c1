/*
 * Wraps one container's details under data; creation returns this type, and the list response
 * reuses ContainerDetail for each entry.
 */
package com.lanveto.yassos.client.response;

import com.lanveto.relocation.yassos.com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A container, wrapped under a single data field.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@NoArgsConstructor
public class ContainerResponse {
    private ContainerDetail data;

    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ContainerDetail {
        private String name;
        /**
         * True when the container keeps earlier object versions.
         */
        private boolean versioning;
        /**
         * Both timestamps stay as the server's text and are not parsed.
         */
        private String createdAt;
        private String updatedAt;
    }
}
