package com.lanveto.yassos.client.response;

import com.lanveto.relocation.yassos.com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The objects of a container, wrapped under a single data field.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@NoArgsConstructor
public class ContainerContentsResponse {
    /**
     * An emptied container gives an empty list here, as the test checks after deleting the last
     * object.
     */
    private List<ContainerContentsDetail> data;

    /**
     * A listed object: the fields of {@link ObjectDetail}.
     */
    public static class ContainerContentsDetail extends ObjectDetail {
    }
}
