package com.lanveto.yassos.client.response;

import com.lanveto.relocation.yassos.com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The containers of an account, wrapped under a single data field.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@NoArgsConstructor
public class ContainersResponse {
    /**
     * Reuses ContainerDetail, so a listed container carries the same fields as a newly created
     * one.
     */
    private List<ContainerResponse.ContainerDetail> data;
}
