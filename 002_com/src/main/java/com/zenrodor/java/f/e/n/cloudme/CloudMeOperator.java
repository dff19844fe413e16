package com.zenrodor.java.f.e.n.cloudme;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.storage.exception.CloudStorageException;
import com.zenrodor.java.storage.model.OperationType;
import com.zenrodor.java.f.e.webdav.AbstractWebDavStorageOperator;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

public class CloudMeOperator extends AbstractWebDavStorageOperator {

    private EnumSet<OperationType> supportedFeatures = EnumSet.of(OperationType.CHECK_ONLINE_CONNECTED,
                                                                  OperationType.CHECK_SUBFOLDER_ENCRYPTED,
                                                                  OperationType.RENAME_FOLDER, OperationType.RENAME_FILE,
                                                                  OperationType.COPY_FOLDER, OperationType.COPY_FILE,
                                                                  OperationType.MOVE_FOLDER, OperationType.MOVE_FILE);

    @JsonCreator
    public CloudMeOperator(@JsonProperty("authenticator") CloudMeStorage authenticator) {
        super(authenticator);
    }

    @Override
    public String getRootName() {
        return "CloudMe";
    }

    @Override
    public boolean supports(OperationType feature) {
        return supportedFeatures.contains(feature);
    }

    @Override
    public void copy(String storageSnapshotId, final String pathFrom, final String pathTo, CancellationToken cancellationToken) throws CloudStorageException, CancelledException {
        copyDirectoryRecursive(pathTo, pathFrom, cancellationToken);
    }
}
