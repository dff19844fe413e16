/*
 * The root item of a drive (drives/{id}/root), read for its web URL; a driveItem.
 */
package com.zenrodor.java.provider.onedrive.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DriveRoot extends com.zenrodor.java.f.e.l.model.DriveItem {
}
