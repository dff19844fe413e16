/*
 * Operator for the subdomain-based hosted WebDAV service. The abstract base does the file work.
 * This class supplies the root name and a fixed capability set, and it copies a folder item by
 * item (copyTree) instead of with one WebDAV COPY.
 */
package com.zenrodor.java.storage.cloud.webdav.cloudme;

import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.cloud.webdav.AbstractWebDavStorageOperator;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

public class CloudMeOperator extends AbstractWebDavStorageOperator {

    /**
     * Same set as the generic WebDAV operator, rename, copy and move included; anything missing
     * makes supports return false.
     */
    private EnumSet<Capability> capabilities = EnumSet.of(Capability.CHECK_ONLINE_CONNECTED, Capability.CHECK_SUBFOLDER_ENCRYPTED, Capability.RENAME_FOLDER, Capability.RENAME_FILE,
            Capability.COPY_FOLDER, Capability.COPY_FILE, Capability.MOVE_FOLDER, Capability.MOVE_FILE, Capability.FULL_TOPLEVEL_ACCESS);

    /**
     * creates a new CloudMe cloud storage instance
     *
     * @param authenticator
     */
    @JsonCreator
    public CloudMeOperator(@JsonProperty("authenticator") CloudMeStorage authenticator) {
        super(authenticator);
    }

    @Override
    public String getRootName() {
        // Constant display name shown for the top folder.
        return "CloudMe";
    }

    @Override
    public boolean supports(Capability capability) {
        return capabilities.contains(capability);
    }

    @Override
    public void copyFolder(String sourceParentId, String targetFolderId, String folderId, CancelToken token) throws StorageException, NetworkException, CancelledException {
        // the folder is copied item by item into the target folder
        copyTree(folderId, targetFolderId, token);
    }
}
