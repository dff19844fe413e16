/*
 * Holds the account id that Jackson maps from JSON "id".
 */
package com.zenrodor.java.network.request.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

public class AccountInfo {
    @Getter
    @JsonProperty("id")
    private String id;
}
