/*
 * Cloud operator for a user-chosen WebDAV server. File work is done by
 * AbstractWebDavStorageOperator, and this class only names the root and answers capability checks
 * from a fixed set.
 */
package com.zenrodor.java.storage.cloud.webdav.generic;

import com.zenrodor.java.cloud.webdav.AbstractWebDavStorageOperator;
import com.zenrodor.java.storage.model.Capability;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

public class WebDavOperator extends AbstractWebDavStorageOperator {

    /**
     * Includes rename, copy and move for both files and folders. Any capability left out of this
     * set makes supports return false.
     */
    private EnumSet<Capability> capabilities = EnumSet.of(Capability.CHECK_ONLINE_CONNECTED, Capability.CHECK_SUBFOLDER_ENCRYPTED, Capability.RENAME_FOLDER, Capability.RENAME_FILE,
            Capability.COPY_FOLDER, Capability.COPY_FILE, Capability.MOVE_FOLDER, Capability.MOVE_FILE, Capability.FULL_TOPLEVEL_ACCESS);

    /**
     * creates a new web dav cloud storage instance
     *
     * @param authenticator
     */
    @JsonCreator
    public WebDavOperator(@JsonProperty("authenticator") WebDavStorage authenticator) {
        super(authenticator);
    }

    @Override
    public String getRootName() {
        // Constant display name for the top folder; it does not depend on the server.
        return "Root";
    }

    @Override
    public boolean supports(Capability capability) {
        return capabilities.contains(capability);
    }
}
