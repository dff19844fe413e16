/*
 * An entry of a SharePoint "results" array (ResultSet, ResponseData), read as SharePointEntry.
 */
package com.zenrodor.java.f.e.l.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultEntry extends com.zenrodor.java.storage.providers.onedrive.model.SharePointEntry {
}
