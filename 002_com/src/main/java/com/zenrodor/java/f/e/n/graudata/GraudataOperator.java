/*
 * describes the GrauData storage as a WebDAV provider by wrapping the GraudataStorage account that
 * creates it and passing it to the shared WebDAV base class. It adds only the root name shown to
 * the user and capability answers from a fixed set; the remaining operations come from the base
 * class.
 */
package com.zenrodor.java.f.e.n.graudata;

import com.zenrodor.java.f.e.webdav.AbstractWebDavStorageOperator;
import com.zenrodor.java.storage.model.Capability;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

/**
 * implements access to GrauData operator
 */
public class GraudataOperator extends AbstractWebDavStorageOperator {

    /* features */

    private EnumSet<Capability> supportedFeatures = EnumSet.of(
            Capability.CHECK_ONLINE_CONNECTED, Capability.CHECK_SUBFOLDER_ENCRYPTED, Capability.RENAME_FOLDER, Capability.RENAME_FILE, Capability.COPY_FOLDER, Capability.COPY_FILE, Capability.MOVE_FOLDER, Capability.MOVE_FILE);

    /* data model constructors */

    @JsonCreator
    public GraudataOperator(@JsonProperty(value = "authenticator") GraudataStorage account) {
        super(account);
    }

    /* overridden methods */

    @Override
    public String getRootName() {
        return "GrauData";
    }

    /**
     * true only for the eight capabilities in supportedFeatures; any other value, null included,
     * yields false because EnumSet.contains does not throw on null.
     */
    @Override
    public boolean supports(Capability operationType) {
        return this.supportedFeatures.contains(operationType);
    }

}
