/*
 * Holds one InfoDetail in its data field; Lombok supplies accessors and both constructors.
 */
package com.lanveto.yassos.client.response;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class InfoResponse {
    private InfoDetail data;
}
