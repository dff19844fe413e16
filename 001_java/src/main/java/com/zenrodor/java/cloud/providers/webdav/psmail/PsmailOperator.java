/*
 * Tells callers what the WebDAV operator for this provider supports and what its root is called.
 * All storage operations come from AbstractWebDavStorageOperator.
 */
package com.zenrodor.java.cloud.providers.webdav.psmail;

import com.zenrodor.java.cloud.webdav.AbstractWebDavStorageOperator;
import com.zenrodor.java.storage.model.Capability;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

public class PsmailOperator extends AbstractWebDavStorageOperator {

    private EnumSet<Capability> capabilities;

    {
        // Each instance fills its own set here. supports is a plain membership test, so any
        // Capability left out, for example a new enum value, reports false.
        this.capabilities = EnumSet.of(
                Capability.CHECK_ONLINE_CONNECTED,
                Capability.CHECK_SUBFOLDER_ENCRYPTED,
                Capability.RENAME_FOLDER,
                Capability.RENAME_FILE,
                Capability.COPY_FOLDER,
                Capability.COPY_FILE,
                Capability.MOVE_FOLDER,
                Capability.MOVE_FILE,
                Capability.FULL_TOPLEVEL_ACCESS);
    }

    @JsonCreator
    public PsmailOperator(@JsonProperty("authenticator") PsmailAuthenticator authenticator) {
        super(authenticator);
    }

    @Override
    public String getRootName() {
        // A fixed display name for the storage root, the same for every account.
        return "PSMail Cabinet";
    }

    @Override
    public boolean supports(Capability capability) {
        return this.capabilities.contains(capability);
    }
}
