/*
 * The reply to an upload chunk (next expected ranges) as 002's operator names it; same
 * resource as UploadSession.
 */
package com.zenrodor.java.cloud.storages.onedrive.model;
import com.zenrodor.java.f.e.l.model.UploadSession;


import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadStatus extends com.zenrodor.java.f.e.l.model.UploadSession {
}
