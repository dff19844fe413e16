/*
 * The hubiC credentials reply as 002's authenticator names it; same reply as
 * OpenStackCredentials.
 */
package com.zenrodor.java.cloud.services.hubic.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CredentialsResponse extends com.zenrodor.java.storage.provider.hubic.OpenStackCredentials {
}
