/*
 * Wraps the server's health under data, the same single data field the other responses use.
 */
package com.lanveto.yassos.client.response;

import com.lanveto.relocation.yassos.com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The server's health, wrapped under a single data field.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@NoArgsConstructor
public class HealthResponse {
    private HealthDetail data;

    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AllArgsConstructor
    @NoArgsConstructor
    public static class HealthDetail {
        /**
         * Kept as the server's text; the tests expect "UP" from a running server.
         */
        private String status;
    }
}
