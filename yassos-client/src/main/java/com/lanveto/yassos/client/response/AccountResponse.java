package com.lanveto.yassos.client.response;

import com.lanveto.relocation.yassos.com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An account, wrapped under a single data field; its token is given where the call issues or exchanges one.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@NoArgsConstructor
public class AccountResponse {
    /**
     * Stays null when the body carries no data field.
     */
    private AccountDetail data;

    @Getter
    @Setter
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AllArgsConstructor
    @NoArgsConstructor
    public static class AccountDetail {
        private String name;
        /**
         * Null where the call issues no token; login and account creation both fill it.
         */
        private String token;
    }
}
