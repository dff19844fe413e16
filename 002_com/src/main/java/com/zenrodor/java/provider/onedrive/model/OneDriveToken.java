/*
 * The token reply of Azure AD (OneDrive for Business sign-in and refresh) as 002's
 * authenticator names it; an OAuth token reply.
 */
package com.zenrodor.java.provider.onedrive.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OneDriveToken extends com.zenrodor.java.storages.implementation.onedrive2.model.TokenResponse {
}
