/*
 * Describes a local-folder storage account by its root path and hands out a LocalStorageOperator
 * over that root. The operator is built on the first getProvider call and then cached. initialize
 * reports authentication success to the listener without any credential step. toString writes the
 * storage type and root as JSON.
 */
package com.zenrodor.java.localstorage;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.zenrodor.java.cloud.provider.EventPublishingProvider;
import com.zenrodor.java.storage.model.StorageType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class LocalStorageAccount extends EventPublishingProvider {

    /**
     * Kept out of JSON and rebuilt from rootId on demand.
     */
    @JsonIgnore
    protected CloudProvider operator;

    @JsonProperty("rootId")
    protected String rootId;

    /**
     * Jackson restores only rootId; the public constructor leaves it null.
     */
    @JsonCreator
    private LocalStorageAccount(@JsonProperty("rootId") String rootId) {
        this.rootId = rootId;
    }

    public LocalStorageAccount() {
    }

    public String getRootId() {
        return this.rootId;
    }

    @Override
    public CloudProvider getProvider() {
        if (this.operator == null) {
            this.operator = new LocalStorageOperator(this, this.rootId);
        }
        return this.operator;
    }

    @Override
    public void initialize(CancellationToken cancellationToken) {
        this.listener.onAuthenticationSuccess();
    }

    @Override
    public String toString() {
        try {
            Map<String, Object> store = new HashMap<>();

            store.put("storageType", StorageType.LOCAL.toString());
            store.put("rootId", this.rootId);

            return Parsers.json.serialize(store);
        } catch (ParserException e) {
            // Falls back to the default Object text if JSON serialization fails.
            return super.toString();
        }
    }

}
