package com.zenrodor.java.cloud.provider;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.network.NetworkManager;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.RequestExecutor;

public abstract class AbstractProvider extends EventPublishingProvider {
    protected AbstractProvider() {
    }

    protected RequestExecutor getClient() {
        return NetworkManager.getInstance().getRequestExecutor();
    }

    public abstract void authenticate(Request request);

    public abstract void refreshAuth(CancellationToken cancellationToken);
}
