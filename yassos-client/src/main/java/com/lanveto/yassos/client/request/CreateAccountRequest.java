package com.lanveto.yassos.client.request;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * JSON body of an account creation.
 */
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class CreateAccountRequest {
    /**
     * The only body field, serialised under the name accountName through its getter.
     */
    private String accountName;
}
