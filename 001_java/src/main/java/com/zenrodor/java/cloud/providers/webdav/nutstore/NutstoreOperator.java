/*
 * Tells callers what the WebDAV operator for this provider can do and what its root is called. The
 * base class does the file operations.
 */
package com.zenrodor.java.cloud.providers.webdav.nutstore;

import com.zenrodor.java.cloud.webdav.AbstractWebDavStorageOperator;
import com.zenrodor.java.storage.model.Capability;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

public class NutstoreOperator extends AbstractWebDavStorageOperator {

    private EnumSet<Capability> capabilities;

    {
        // The set is built once for each instance. FULL_TOPLEVEL_ACCESS is not in it, so
        // supports returns false for that value and for anything else not listed.
        this.capabilities = EnumSet.of(
                Capability.CHECK_ONLINE_CONNECTED,
                Capability.CHECK_SUBFOLDER_ENCRYPTED,
                Capability.RENAME_FOLDER,
                Capability.RENAME_FILE,
                Capability.COPY_FOLDER,
                Capability.COPY_FILE,
                Capability.MOVE_FOLDER,
                Capability.MOVE_FILE);
    }

    @JsonCreator
    public NutstoreOperator(@JsonProperty("authenticator") NutstoreAuthenticator authenticator) {
        super(authenticator);
    }

    @Override
    public String getRootName() {
        // A fixed name for the storage root.
        return "Nutstore";
    }

    @Override
    public boolean supports(Capability capability) {
        return this.capabilities.contains(capability);
    }
}
