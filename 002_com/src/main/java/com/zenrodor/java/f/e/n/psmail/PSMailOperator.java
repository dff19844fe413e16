package com.zenrodor.java.f.e.n.psmail;

import com.zenrodor.java.f.e.webdav.AbstractWebDavStorageOperator;
import com.zenrodor.java.storage.model.OperationType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

public class PSMailOperator extends AbstractWebDavStorageOperator {

    private EnumSet<OperationType> supportedFeatures = EnumSet.of(OperationType.CHECK_ONLINE_CONNECTED,
            OperationType.CHECK_SUBFOLDER_ENCRYPTED,
            OperationType.RENAME_FOLDER,
            OperationType.RENAME_FILE,
            OperationType.COPY_FOLDER,
            OperationType.COPY_FILE,
            OperationType.MOVE_FOLDER,
            OperationType.MOVE_FILE);

    @JsonCreator
    public PSMailOperator(@JsonProperty("authenticator") PSMailAuthenticator authenticator) {
        super(authenticator);
    }

    @Override
    public String getRootName() {
        return "PSMail Cabinet";
    }

    @Override
    public boolean supports(OperationType operationType) {
        return this.supportedFeatures.contains(operationType);
    }
}
