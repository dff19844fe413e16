/*
 * Adapts the shared WebDAV operator to Cubby. It names the root "Cubby" and offers only the
 * online-connection and encrypted-subfolder checks, so supports returns false for rename, copy and
 * move.
 */
package com.zenrodor.java.f.e.n.cubby;

import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.f.e.webdav.AbstractWebDavStorageOperator;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

public class CubbyOperator extends AbstractWebDavStorageOperator {

    private EnumSet<Capability> supportedFeatures = EnumSet.of(Capability.CHECK_ONLINE_CONNECTED,
                                                                  Capability.CHECK_SUBFOLDER_ENCRYPTED);

    /**
     * Jackson builds it from the "authenticator" property, which must be a CubbyStorage.
     */
    @JsonCreator
    public CubbyOperator(@JsonProperty("authenticator") CubbyStorage authenticator) {
        super(authenticator);
    }

    @Override
    public String getRootName() {
        return "Cubby";
    }

    @Override
    public boolean supports(Capability feature) {
        return supportedFeatures.contains(feature);
    }
}
