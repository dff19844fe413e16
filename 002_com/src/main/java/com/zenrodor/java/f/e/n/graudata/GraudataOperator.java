package com.zenrodor.java.f.e.n.graudata;

import com.zenrodor.java.f.e.webdav.AbstractWebDavStorageOperator;
import com.zenrodor.java.storage.model.OperationType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

/**
 * implements access to GrauData operator
 */
public class GraudataOperator extends AbstractWebDavStorageOperator {

    /* features */

    private EnumSet<OperationType> supportedFeatures = EnumSet.of(
            OperationType.CHECK_ONLINE_CONNECTED, OperationType.CHECK_SUBFOLDER_ENCRYPTED, OperationType.RENAME_FOLDER, OperationType.RENAME_FILE, OperationType.COPY_FOLDER, OperationType.COPY_FILE, OperationType.MOVE_FOLDER, OperationType.MOVE_FILE);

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

    @Override
    public boolean supports(OperationType operationType) {
        return this.supportedFeatures.contains(operationType);
    }

}
