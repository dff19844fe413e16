/*
 * Operator for LivedriveStorage accounts: generic WebDAV behaviour with a fixed root label, a
 * fixed capability set and one override. That override, copyFolder, copies a folder item by item
 * into the target folder.
 */
package com.zenrodor.java.cloud.providers.webdav.livedrive;

import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.cloud.webdav.AbstractWebDavStorageOperator;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

public class LivedriveOperator extends AbstractWebDavStorageOperator {

  /**
   * Fixed capability list: supports returns false for any Capability not included here.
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
  public LivedriveOperator(@JsonProperty("authenticator") LivedriveStorage auth) {
    super(auth);
  }

  @Override
  public String getRootName() {
    return "Livedrive";
  }

  @Override
  public boolean supports(Capability capability) {
    return supportedFeatures.contains(capability);
  }

  @Override
  public void copyFolder(String sourceParentId, String targetFolderId, String folderId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
    // the folder is copied item by item into the target folder
    copyTree(folderId, targetFolderId, cancelToken);
  }
}
