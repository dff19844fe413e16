/*
 * Orange's app credentials for an API revision, from the setting (see CredentialSettings).
 */
package com.zenrodor.java.storage;

import java.util.HashMap;
import java.util.Map;

public final class StorageApiKeys {

    public static final String PROVIDER = "orange";

    private StorageApiKeys() {
    }

    public static Map<String, Object> forRevision(StorageApiRevision revision) {
        return new HashMap<>(CredentialSettings.read(PROVIDER, revision.asId()));
    }
}
