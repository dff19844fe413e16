/*
 * Operator for a WebDAV account, built with that account as authenticator; it reports a fixed root
 * label and answers capability queries from a per-instance set. Unlike the inherited behaviour,
 * copyFolder is routed to the inherited copyTree helper, which receives the folder to copy, the
 * target folder and the cancel token.
 */
package com.zenrodor.java.f.e.p.storegate;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.cloud.webdav.AbstractWebDavStorageOperator;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.network.exception.NetworkException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

/**
 * storegate operator
 */
public class StoregateOperator extends AbstractWebDavStorageOperator {

    /**
     * Only supports reads this set; a capability not listed here makes supports return false.
     */
    private EnumSet<Capability> capabilities = EnumSet.of(Capability.CHECK_ONLINE_CONNECTED, Capability.CHECK_SUBFOLDER_ENCRYPTED, Capability.RENAME_FOLDER,
            Capability.RENAME_FILE, Capability.COPY_FOLDER, Capability.COPY_FILE, Capability.MOVE_FOLDER, Capability.MOVE_FILE, Capability.FULL_TOPLEVEL_ACCESS);

    /**
     * constructor
     *
     * @param authenticator the authenticator to use for authentication of this implementation
     */
    @JsonCreator
    public StoregateOperator(@JsonProperty("authenticator") StoregateAccount authenticator) {
        super(authenticator);
    }

    @Override
    public String getRootName() {
        return "Storegate";
    }

    @Override
    public boolean supports(Capability capability) {
        return this.capabilities.contains(capability);
    }

    /**
     * Exceptions from copyTree, cancellation included, reach the caller unchanged, as the throws
     * clause allows.
     */
    @Override
    public void copyFolder(String sourceParentId, String targetFolderId, String folderId, CancelToken cancelToken) throws StorageException, NetworkException, CancelledException {
        // the folder is copied item by item into the target folder
        copyTree(folderId, targetFolderId, cancelToken);
    }
}
