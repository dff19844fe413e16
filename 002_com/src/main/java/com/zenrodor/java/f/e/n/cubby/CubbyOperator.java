package com.zenrodor.java.f.e.n.cubby;

import com.zenrodor.java.storage.model.OperationType;
import com.zenrodor.java.f.e.webdav.AbstractWebDavStorageOperator;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

public class CubbyOperator extends AbstractWebDavStorageOperator {

    private EnumSet<OperationType> supportedFeatures = EnumSet.of(OperationType.CHECK_ONLINE_CONNECTED,
                                                                  OperationType.CHECK_SUBFOLDER_ENCRYPTED);

    @JsonCreator
    public CubbyOperator(@JsonProperty("authenticator") CubbyStorage authenticator) {
        super(authenticator);
    }

    @Override
    public String getRootName() {
        return "Cubby";
    }

    @Override
    public boolean supports(OperationType feature) {
        return supportedFeatures.contains(feature);
    }
}
