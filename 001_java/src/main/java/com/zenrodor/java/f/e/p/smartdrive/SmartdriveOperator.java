/*
 * Operator for a WebDAV account, built with its account as authenticator; it reports a fixed root
 * label and answers capability queries from a per-instance set.
 */
package com.zenrodor.java.f.e.p.smartdrive;

import com.zenrodor.java.cloud.webdav.AbstractWebDavStorageOperator;
import com.zenrodor.java.storage.model.Capability;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

/**
 * smartdrive operator
 */
public class SmartdriveOperator extends AbstractWebDavStorageOperator {

    /**
     * Nine capabilities are enabled; supports checks membership, so any capability left out
     * returns false.
     */
    private EnumSet<Capability> capabilities = EnumSet.of(Capability.CHECK_ONLINE_CONNECTED, Capability.CHECK_SUBFOLDER_ENCRYPTED, Capability.RENAME_FOLDER,
            Capability.RENAME_FILE, Capability.COPY_FOLDER, Capability.COPY_FILE, Capability.MOVE_FOLDER, Capability.MOVE_FILE, Capability.FULL_TOPLEVEL_ACCESS);

    /**
     * constructor
     *
     * @param authenticator the authenticator to use for authentication of this implementation
     */
    @JsonCreator
    public SmartdriveOperator(@JsonProperty("authenticator") SmartdriveAccount authenticator) {
        super(authenticator);
    }

    @Override
    public String getRootName() {
        // Constant label for the top-level folder, the same for every account.
        return "Smartdrive";
    }

    @Override
    public boolean supports(Capability capability) {
        return this.capabilities.contains(capability);
    }

}
