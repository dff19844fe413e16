/*
 * describes the GMX storage as a WebDAV provider by wrapping the GmxStorage account that creates
 * it and handing that account to the shared WebDAV base class. It adds only the root name shown to
 * the user and the answer to capability queries, which comes from a fixed set; listing, transfer
 * and the other operations come from the base class.
 */
package com.zenrodor.java.f.e.n.gmx;

import com.zenrodor.java.f.e.webdav.AbstractWebDavStorageOperator;
import com.zenrodor.java.storage.model.Capability;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

/**
 * implements access to GMX operator
 */
public class GmxOperator extends AbstractWebDavStorageOperator {

    /* features */

    private EnumSet<Capability> supportedFeatures = EnumSet.of(
            Capability.CHECK_ONLINE_CONNECTED, Capability.CHECK_SUBFOLDER_ENCRYPTED, Capability.RENAME_FOLDER, Capability.RENAME_FILE, Capability.COPY_FOLDER, Capability.COPY_FILE, Capability.MOVE_FOLDER, Capability.MOVE_FILE);

    /* data model constructors */

    @JsonCreator
    public GmxOperator(@JsonProperty(value = "authenticator") GmxStorage account) {
        super(account);
    }

    /* overridden methods */

    @Override
    public String getRootName() {
        return "GMX MediaCenter";
    }

    /**
     * true only for the eight capabilities listed in supportedFeatures; anything else yields
     * false, and a null argument also yields false because EnumSet.contains does not throw on
     * null.
     */
    @Override
    public boolean supports(Capability operationType) {
        return this.supportedFeatures.contains(operationType);
    }

}
