/*
 * Tells callers what the WebDAV operator for this provider supports and what its root is called.
 * All actual storage work stays in AbstractWebDavStorageOperator.
 */
package com.zenrodor.java.cloud.providers.webdav.mailbox;

import com.zenrodor.java.cloud.webdav.AbstractWebDavStorageOperator;
import com.zenrodor.java.storage.model.Capability;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

public class MailboxOperator extends AbstractWebDavStorageOperator {

    private EnumSet<Capability> capabilities;

    {
        // Each instance fills its own set here, and supports checks only whether a value is
        // in it. Any Capability not listed, for example a new enum value, reports false.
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
    public MailboxOperator(@JsonProperty("authenticator") MailboxAuthenticator authenticator) {
        super(authenticator);
    }

    @Override
    public String getRootName() {
        // A fixed display name that does not depend on the account.
        return "mailbox.org Drive";
    }

    @Override
    public boolean supports(Capability capability) {
        return this.capabilities.contains(capability);
    }
}
