package com.zenrodor.java.yandex;

import com.zenrodor.java.storage.model.OperationType;
import com.zenrodor.java.f.e.webdav.AbstractWebDavStorageOperator;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.EnumSet;

public class YandexOperator extends AbstractWebDavStorageOperator {

    private EnumSet<OperationType> capabilities = EnumSet.of(
            OperationType.CHECK_ONLINE_CONNECTED,
            OperationType.CHECK_SUBFOLDER_ENCRYPTED,
            OperationType.RENAME_FOLDER,
            OperationType.RENAME_FILE,
            OperationType.COPY_FOLDER,
            OperationType.COPY_FILE,
            OperationType.MOVE_FOLDER,
            OperationType.MOVE_FILE
    );

    @JsonCreator
    public YandexOperator(@JsonProperty("authenticator") YandexStorage authenticator) {
        super(authenticator);
    }

    @Override
    public String getRootName() {
        return "Yandex";
    }

    @Override
    public boolean supports(OperationType operationType) {
        return capabilities.contains(operationType);
    }

}
