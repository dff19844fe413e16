/*
 * Jackson model of one service of the Office 365 discovery reply (me/services): the
 * capability, API version, endpoint URI and resource id of OneDrive for Business.
 */
package com.zenrodor.java.storages.implementation.onedrive2.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceInfo {

    @JsonProperty("capability")
    private String capability;

    @JsonProperty("serviceApiVersion")
    private String serviceApiVersion;

    @JsonProperty("serviceEndpointUri")
    private String serviceEndpointUri;

    @JsonProperty("serviceResourceId")
    private String serviceResourceId;

    @JsonProperty("serviceName")
    private String serviceName;

    public String getCapability() {
        return this.capability;
    }

    public String getServiceApiVersion() {
        return this.serviceApiVersion;
    }

    public String getServiceEndpointUri() {
        return this.serviceEndpointUri;
    }

    public String getServiceResourceId() {
        return this.serviceResourceId;
    }

    public String getServiceName() {
        return this.serviceName;
    }
}
