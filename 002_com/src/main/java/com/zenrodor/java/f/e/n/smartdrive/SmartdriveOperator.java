/*
 * Supplies the WebDAV storage operator for one service account. It adds a fixed display name for
 * the root and a fixed set of supported capabilities to the shared WebDAV behaviour of the base
 * class.
 */
package com.zenrodor.java.f.e.n.smartdrive;

import com.zenrodor.java.f.e.webdav.AbstractWebDavStorageOperator;
import com.zenrodor.java.storage.model.Capability;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

public class SmartdriveOperator extends AbstractWebDavStorageOperator {

    /**
     * Eight capabilities are listed here; supports reports any other capability as unsupported.
     */
    private EnumSet<Capability> supportedFeatures = EnumSet.of(Capability.CHECK_ONLINE_CONNECTED,
            Capability.CHECK_SUBFOLDER_ENCRYPTED,
            Capability.RENAME_FOLDER,
            Capability.RENAME_FILE,
            Capability.COPY_FOLDER,
            Capability.COPY_FILE,
            Capability.MOVE_FOLDER,
            Capability.MOVE_FILE);

    /**
     * Jackson restores the operator from the authenticator property, and the authenticator's
     * getProvider also calls this constructor, passing itself.
     */
    @JsonCreator
    public SmartdriveOperator(@JsonProperty("authenticator") SmartdriveAuthenticator authenticator) {
        super(authenticator);
    }

    @Override
    public String getRootName() {
        return "Smartdrive";
    }

    @Override
    public boolean supports(Capability operationType) {
        return this.supportedFeatures.contains(operationType);
    }
}
