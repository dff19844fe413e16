/*
 * Egnyte's app credentials for an API revision, from the setting (see
 * storage.CredentialSettings).
 */
package com.zenrodor.java.storages;

import com.zenrodor.java.storage.CredentialSettings;
import com.zenrodor.java.storage.StorageApiRevision;
import java.util.Map;

public final class StorageApiKeys {

    public static final String PROVIDER = "egnyte";

    private StorageApiKeys() {
    }

    public static Map<String, String> getKeys(StorageApiRevision revision) {
        return CredentialSettings.read(PROVIDER, revision.asId());
    }
}
