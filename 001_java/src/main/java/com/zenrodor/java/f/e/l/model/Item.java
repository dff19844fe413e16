/*
 * An entry of a OneDrive "value" list: ValueList holds the services of the discovery reply.
 */
package com.zenrodor.java.f.e.l.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Item extends com.zenrodor.java.storages.implementation.onedrive2.model.ServiceInfo {
}
