/*
 * Jackson model of the Office 365 discovery reply (me/services): the list of services.
 */
package com.zenrodor.java.provider.onedrive.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenrodor.java.storages.implementation.onedrive2.model.ServiceInfo;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceList {

    @JsonProperty("value")
    private List<ServiceInfo> value;

    public List<ServiceInfo> getValue() {
        return this.value;
    }
}
