/*
 * Operator paired with GrauDataStorage: generic WebDAV operator behaviour plus a fixed root label
 * and a fixed set of supported capabilities.
 */
package com.zenrodor.java.cloud.providers.webdav.graudata;

import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.cloud.webdav.AbstractWebDavStorageOperator;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

public class GrauDataOperator extends AbstractWebDavStorageOperator {

  /**
   * Fixed capability list: supports answers false for every Capability missing from this set.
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
  public GrauDataOperator(@JsonProperty("authenticator") GrauDataStorage auth) {
    super(auth);
  }

  @Override
  public String getRootName() {
    return "GrauData";
  }

  @Override
  public boolean supports(Capability capability) {
    return supportedFeatures.contains(capability);
  }
}
