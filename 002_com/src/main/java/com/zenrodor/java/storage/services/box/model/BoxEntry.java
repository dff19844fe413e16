/*
 * The Box 2.0 file or folder object as 002's Box operator names it; same reply as BoxItem.
 */
package com.zenrodor.java.storage.services.box.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zenrodor.java.storage.providers.box.model.BoxItem;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BoxEntry extends BoxItem {
}
