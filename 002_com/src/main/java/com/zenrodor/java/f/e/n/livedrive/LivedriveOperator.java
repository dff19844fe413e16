/*
 * describes the Livedrive storage as a WebDAV provider by wrapping the LivedriveStorage account
 * that creates it and passing it to the shared WebDAV base class. Besides the root name and
 * capability answers from a fixed set, it replaces the folder copy with the base class's recursive
 * directory copy, and leaves every other operation to the base class.
 */
package com.zenrodor.java.f.e.n.livedrive;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.f.e.webdav.AbstractWebDavStorageOperator;
import com.zenrodor.java.storage.exception.CloudStorageException;
import com.zenrodor.java.storage.model.Capability;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

/**
 * implements access to Livedrive operator
 */
public class LivedriveOperator extends AbstractWebDavStorageOperator {

    /* features */

    private EnumSet<Capability> supportedFeatures = EnumSet.of(
            Capability.CHECK_ONLINE_CONNECTED, Capability.CHECK_SUBFOLDER_ENCRYPTED, Capability.RENAME_FOLDER, Capability.RENAME_FILE, Capability.COPY_FOLDER, Capability.COPY_FILE, Capability.MOVE_FOLDER, Capability.MOVE_FILE);

    /* data model constructors */

    @JsonCreator
    public LivedriveOperator(@JsonProperty(value = "authenticator") LivedriveStorage account) {
        super(account);
    }

    /* overridden methods */

    @Override
    public String getRootName() {
        return "Livedrive";
    }

    /**
     * true only for the eight capabilities in supportedFeatures; any other value, null included,
     * yields false because EnumSet.contains does not throw on null.
     */
    @Override
    public boolean supports(Capability operationType) {
        return this.supportedFeatures.contains(operationType);
    }

    /**
     * the folder copy goes through copyDirectoryRecursive in the base class, which receives the
     * source node, the new name and the cancellation token.
     */
    @Override
    public void copyFolder(String targetFolderId, String newTargetName, String sourceNodeId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        // CloudStorageException and CancelledException raised during the recursive copy reach the
        // caller unchanged.
        this.copyDirectoryRecursive(sourceNodeId, newTargetName, cancellationToken);
    }
}
