package com.zenrodor.java.f.e.n.livedrive;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.f.e.webdav.AbstractWebDavStorageOperator;
import com.zenrodor.java.storage.exception.CloudStorageException;
import com.zenrodor.java.storage.model.OperationType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

/**
 * implements access to Livedrive operator
 */
public class LivedriveOperator extends AbstractWebDavStorageOperator {

    /* features */

    private EnumSet<OperationType> supportedFeatures = EnumSet.of(
            OperationType.CHECK_ONLINE_CONNECTED, OperationType.CHECK_SUBFOLDER_ENCRYPTED, OperationType.RENAME_FOLDER, OperationType.RENAME_FILE, OperationType.COPY_FOLDER, OperationType.COPY_FILE, OperationType.MOVE_FOLDER, OperationType.MOVE_FILE);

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

    @Override
    public boolean supports(OperationType operationType) {
        return this.supportedFeatures.contains(operationType);
    }

    @Override
    public void copy(String targetFolderId, String newTargetName, String sourceNodeId, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        this.copyDirectoryRecursive(sourceNodeId, newTargetName, cancellationToken);
    }
}
