/*
 * Holds the settings for local storage, which is just a root folder path (rootId), and hands out
 * one LocalStorageOperator built from that root. Jackson restores rootId through the annotated
 * constructor, while the operator is left out and rebuilt on first use. There is no session:
 * logout only reports success, and toString gives a small JSON record of the storage type and
 * root.
 */
package com.zenrodor.java.local;

import com.zenrodor.java.authenticator.AuthenticatorBase;
import com.zenrodor.java.authenticator.CloudOperator;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper.JsonSerializer;
import com.zenrodor.java.task.CancelToken;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class LocalAuthenticator extends AuthenticatorBase {

    /**
     * Excluded from JSON because getCloudService recreates it from rootId whenever it is still
     * null.
     */
    @JsonIgnore
    protected CloudOperator operator;

    @JsonProperty("rootId")
    protected String rootId;

    public LocalAuthenticator() { }

    @JsonCreator
    protected LocalAuthenticator(@JsonProperty("rootId") String rootId) {
        this.rootId = rootId;
    }

    public String getRootId() {
        return this.rootId;
    }

    @Override
    public CloudOperator getCloudService() {
        // The operator is created once and reused, so it always keeps the rootId that was set when
        // it was first requested.
        if (operator == null) {
            operator = new LocalStorageOperator(this, rootId);
        }

        return operator;
    }

    @Override
    public void logout(CancelToken cancelToken) {
        // Local storage holds no session or token, so logout has nothing to clear and reports
        // success at once.
        authCompletionListener.onAuthenticationSuccess();
    }

    @Override
    public String toString() {
        try {
            Map<String,String> object = new HashMap<String, String>();
            object.put("storageType", StorageType.LOCAL.toString());
            object.put("rootId", rootId);

            return JsonSerializer.INSTANCE.serialize(object);

        } catch (JsonException e) {
            // If JSON serialization fails, the inherited string form is used instead.
            return super.toString();
        }
    }
}
