/*
 * Operator for the fixed hosted WebDAV endpoint. It relies on AbstractWebDavStorageOperator for
 * file work and offers a smaller fixed capability set than the other two operators.
 */
package com.zenrodor.java.storage.cloud.webdav.cubby;

import com.zenrodor.java.cloud.webdav.AbstractWebDavStorageOperator;
import com.zenrodor.java.storage.model.Capability;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

public class CubbyOperator extends AbstractWebDavStorageOperator {

    /**
     * Only the online check, the subfolder check and top-level access are listed. There is no
     * rename, copy or move, so supports returns false for those.
     */
    private EnumSet<Capability> capabilities = EnumSet.of(Capability.CHECK_ONLINE_CONNECTED, Capability.CHECK_SUBFOLDER_ENCRYPTED, Capability.FULL_TOPLEVEL_ACCESS);

    /**
     * creates a new Cubby cloud storage instance
     *
     * @param authenticator
     */
    @JsonCreator
    public CubbyOperator(@JsonProperty("authenticator") CubbyStorage authenticator) {
        super(authenticator);
    }

    @Override
    public String getRootName() {
        // Constant display name shown for the top folder.
        return "Cubby";
    }

    @Override
    public boolean supports(Capability capability) {
        return capabilities.contains(capability);
    }
}
