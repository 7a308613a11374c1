/*
 * JSON body for creating a container: its name and whether the container keeps object versions.
 */
package com.lanveto.yassos.client.request;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * JSON body of a container creation.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class CreateContainerRequest {
    private String containerName;
    private boolean versioning;
}
