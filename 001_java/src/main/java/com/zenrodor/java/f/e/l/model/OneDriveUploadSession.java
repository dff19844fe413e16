/*
 * The upload session that createUploadSession answers (OneDrive item API): the upload URL that
 * takes the chunks; same resource as UploadSession.
 */
package com.zenrodor.java.f.e.l.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OneDriveUploadSession extends UploadSession {
}
