/*
 * Adapts the shared WebDAV operator to a WebDAV server the user chooses. It names the root "Root"
 * and offers the online and encrypted-subfolder checks plus rename, copy and move for files and
 * folders. Unlike the CloudMe operator, it keeps the inherited copyFolder.
 */
package com.zenrodor.java.f.e.n.webdav;

import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.f.e.webdav.AbstractWebDavStorageOperator;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

public class WebDavOperator extends AbstractWebDavStorageOperator {

    private EnumSet<Capability> supportedFeatures = EnumSet.of(Capability.CHECK_ONLINE_CONNECTED,
                                                                  Capability.CHECK_SUBFOLDER_ENCRYPTED,
                                                                  Capability.RENAME_FOLDER, Capability.RENAME_FILE,
                                                                  Capability.COPY_FOLDER, Capability.COPY_FILE,
                                                                  Capability.MOVE_FOLDER, Capability.MOVE_FILE);

    /**
     * Jackson builds it from the "authenticator" property, which must be a WebDavStorage.
     */
    @JsonCreator
    public WebDavOperator(@JsonProperty("authenticator") WebDavStorage authenticator) {
        super(authenticator);
    }

    @Override
    public String getRootName() {
        return "Root";
    }

    @Override
    public boolean supports(Capability feature) {
        return supportedFeatures.contains(feature);
    }
}
