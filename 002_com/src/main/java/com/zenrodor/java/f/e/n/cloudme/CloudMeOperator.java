/*
 * Adapts the shared WebDAV operator to a CloudMe account. It names the root "CloudMe" and tells
 * callers which capabilities they may use. Folder copies go through the inherited recursive copy.
 * CloudMeStorage creates one instance lazily and passes itself in as the authenticator.
 */
package com.zenrodor.java.f.e.n.cloudme;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.storage.exception.CloudStorageException;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.f.e.webdav.AbstractWebDavStorageOperator;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

public class CloudMeOperator extends AbstractWebDavStorageOperator {

    /**
     * Fixed set that supports checks against: the online and encrypted-subfolder checks, plus
     * rename, copy and move for both files and folders.
     */
    private EnumSet<Capability> supportedFeatures = EnumSet.of(Capability.CHECK_ONLINE_CONNECTED,
                                                                  Capability.CHECK_SUBFOLDER_ENCRYPTED,
                                                                  Capability.RENAME_FOLDER, Capability.RENAME_FILE,
                                                                  Capability.COPY_FOLDER, Capability.COPY_FILE,
                                                                  Capability.MOVE_FOLDER, Capability.MOVE_FILE);

    /**
     * Jackson builds the operator from the "authenticator" JSON property, which must deserialize
     * as a CloudMeStorage.
     */
    @JsonCreator
    public CloudMeOperator(@JsonProperty("authenticator") CloudMeStorage authenticator) {
        super(authenticator);
    }

    @Override
    public String getRootName() {
        return "CloudMe";
    }

    @Override
    public boolean supports(Capability feature) {
        return supportedFeatures.contains(feature);
    }

    /**
     * Replaces the inherited folder copy with a call to copyDirectoryRecursive and passes the
     * cancellation token along, so a cancelled copy can stop partway through with a
     * CancelledException.
     */
    @Override
    public void copyFolder(String storageSnapshotId, final String pathFrom, final String pathTo, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        copyDirectoryRecursive(pathTo, pathFrom, cancellationToken);
    }
}
