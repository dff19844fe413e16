/*
 * Base for storage operators that keeps their authenticator and writes it to JSON under the key
 * authenticator, so a saved operator is restored together with its login state.
 */
package com.zenrodor.java.cloud.provider;

import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.support.FileHelper;
import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class ProviderAdapter implements CloudProvider {
    @JsonProperty("authenticator")
    private Authenticator authenticator;

    public ProviderAdapter(Authenticator authenticator) {
        this.authenticator = authenticator;
    }

    @Override
    public Authenticator getAuthenticator() {
        return this.authenticator;
    }

    /**
     * Maps an item to a temp-file path through FileHelper.getTempFileHashPath, keyed only by the
     * item id, so two items with the same id share one path; getLocalPath makes the same call.
     */
    protected String encodeId(CloudItem item) {
        return FileHelper.getTempFileHashPath(item.getId());
    }

    // the operators' name for the local path a download is written to
    protected String getLocalPath(CloudItem item) {
        return this.encodeId(item);
    }
}
