/*
 * Operator paired with GmxStorage: it keeps the generic WebDAV operator behaviour and adds a fixed
 * root label and answers to capability queries from a fixed set.
 */
package com.zenrodor.java.cloud.providers.webdav.gmx;

import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.cloud.webdav.AbstractWebDavStorageOperator;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

public class GmxOperator extends AbstractWebDavStorageOperator {

  /**
   * Fixed capability list: supports returns false for any Capability not named here.
   */
  private EnumSet<Capability> supportedFeatures = EnumSet.of(
      Capability.CHECK_ONLINE_CONNECTED,
      Capability.CHECK_SUBFOLDER_ENCRYPTED,
      Capability.RENAME_FOLDER,
      Capability.RENAME_FILE,
      Capability.COPY_FOLDER,
      Capability.COPY_FILE,
      Capability.MOVE_FOLDER,
      Capability.MOVE_FILE,
      Capability.FULL_TOPLEVEL_ACCESS
  );

  @JsonCreator
  public GmxOperator(@JsonProperty("authenticator") GmxStorage auth) {
    super(auth);
  }

  @Override
  public String getRootName() {
    return "GMX MediaCenter";
  }

  @Override
  public boolean supports(Capability capability) {
    return supportedFeatures.contains(capability);
  }
}
