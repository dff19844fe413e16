package com.zenrodor.java.f.e.n.smartdrive;

import com.zenrodor.java.f.e.webdav.AbstractWebDavStorageOperator;
import com.zenrodor.java.storage.model.OperationType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

public class SmartdriveOperator extends AbstractWebDavStorageOperator {

    private EnumSet<OperationType> supportedFeatures = EnumSet.of(OperationType.CHECK_ONLINE_CONNECTED,
            OperationType.CHECK_SUBFOLDER_ENCRYPTED,
            OperationType.RENAME_FOLDER,
            OperationType.RENAME_FILE,
            OperationType.COPY_FOLDER,
            OperationType.COPY_FILE,
            OperationType.MOVE_FOLDER,
            OperationType.MOVE_FILE);

    @JsonCreator
    public SmartdriveOperator(@JsonProperty("authenticator") SmartdriveAuthenticator authenticator) {
        super(authenticator);
    }

    @Override
    public String getRootName() {
        return "Smartdrive";
    }

    @Override
    public boolean supports(OperationType operationType) {
        return this.supportedFeatures.contains(operationType);
    }
}
