/*
 * Base for authenticators that sign HTTP requests. Subclasses define how credentials are put onto
 * a Request and how they are refreshed, and the extra method names below simply forward to
 * authenticate.
 */
package com.zenrodor.java.cloud.provider;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.network.NetworkManager;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.RequestExecutor;

public abstract class AbstractProvider extends EventPublishingProvider {
    protected AbstractProvider() {
    }

    /**
     * Fetches the shared executor from the NetworkManager singleton on every call rather than
     * caching it.
     */
    protected RequestExecutor getClient() {
        return NetworkManager.getInstance().getRequestExecutor();
    }

    /**
     * AuthRetryProvider calls this again after refreshAuth to re-sign a request that received a
     * 401.
     */
    public abstract void authenticate(Request request);

    public abstract void refreshAuth(CancellationToken cancellationToken);

    // the operators put the authentication on a request under these names too

    public void authorizeRequest(Request request) {
        this.authenticate(request);
    }

    public void sign(Request request) {
        this.authenticate(request);
    }
}
