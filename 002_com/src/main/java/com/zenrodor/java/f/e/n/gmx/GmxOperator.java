package com.zenrodor.java.f.e.n.gmx;

import com.zenrodor.java.f.e.webdav.AbstractWebDavStorageOperator;
import com.zenrodor.java.storage.model.OperationType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

/**
 * implements access to GMX operator
 */
public class GmxOperator extends AbstractWebDavStorageOperator {

    /* features */

    private EnumSet<OperationType> supportedFeatures = EnumSet.of(
            OperationType.CHECK_ONLINE_CONNECTED, OperationType.CHECK_SUBFOLDER_ENCRYPTED, OperationType.RENAME_FOLDER, OperationType.RENAME_FILE, OperationType.COPY_FOLDER, OperationType.COPY_FILE, OperationType.MOVE_FOLDER, OperationType.MOVE_FILE);

    /* data model constructors */

    @JsonCreator
    public GmxOperator(@JsonProperty(value = "authenticator") GmxStorage account) {
        super(account);
    }

    /* overridden methods */

    @Override
    public String getRootName() {
        return "GMX MediaCenter";
    }

    @Override
    public boolean supports(OperationType operationType) {
        return this.supportedFeatures.contains(operationType);
    }

}
