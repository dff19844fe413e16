/*
 * Gives the Yandex WebDAV account its provider behaviour: a fixed root name and a fixed set of
 * supported operations. Everything else comes from AbstractWebDavStorageOperator, which is built
 * around the YandexStorage passed in.
 */
package com.zenrodor.java.yandex;

import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.f.e.webdav.AbstractWebDavStorageOperator;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

/**
 * The constructor hands the account to the superclass, and no other work happens here.
 */
public class YandexOperator extends AbstractWebDavStorageOperator {

    /**
     * Only these eight operations are supported; supports returns false for every other
     * Capability.
     */
    private EnumSet<Capability> capabilities = EnumSet.of(
            Capability.CHECK_ONLINE_CONNECTED,
            Capability.CHECK_SUBFOLDER_ENCRYPTED,
            Capability.RENAME_FOLDER,
            Capability.RENAME_FILE,
            Capability.COPY_FOLDER,
            Capability.COPY_FILE,
            Capability.MOVE_FOLDER,
            Capability.MOVE_FILE
    );

    /**
     * Jackson rebuilds the operator from the JSON property authenticator, which holds the owning
     * storage account.
     */
    @JsonCreator
    public YandexOperator(@JsonProperty("authenticator") YandexStorage authenticator) {
        super(authenticator);
    }

    @Override
    public String getRootName() {
        return "Yandex";
    }

    @Override
    public boolean supports(Capability operationType) {
        return capabilities.contains(operationType);
    }

}
