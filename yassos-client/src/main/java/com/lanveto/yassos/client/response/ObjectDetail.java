/*
 * Maps an object's name, three further string fields and an int version to and from JSON, skipping
 * any unknown incoming properties.
 */
package com.lanveto.yassos.client.response;

import com.lanveto.relocation.yassos.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanveto.relocation.yassos.com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@AllArgsConstructor
@NoArgsConstructor
public class ObjectDetail {
    private String name;
    private String createdAt;
    private String updatedAt;
    private String deleteAt;
    private int version;
}
