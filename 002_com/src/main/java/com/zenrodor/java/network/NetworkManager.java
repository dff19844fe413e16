package com.zenrodor.java.network;

/**
 * creates the request executors of the app (the default one and ones with certificate pinning and an
 * ETag cache), all with the current proxy configuration
 */
public class NetworkManager {
    private ProxyConfig proxyConfig;
    private RequestExecutor requestExecutor;

    NetworkManager() {
    }

    public static NetworkManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * @return the shared executor without pinning and cache
     */
    public synchronized RequestExecutor getRequestExecutor() {
        if (this.requestExecutor == null) {
            this.requestExecutor = new BoxHttpExecutor(this.proxyConfig, null, null);
        }
        return this.requestExecutor;
    }

    public RequestExecutor getHttpClient() {
        return getRequestExecutor();
    }

    /**
     * @return a new executor that accepts only the {allowedHosts} with a certificate chain that contains one of the {allowedThumbprints}
     */
    public RequestExecutor createClient(String[] allowedHosts, String[] allowedThumbprints) {
        return createExecutor(allowedHosts, allowedThumbprints, null);
    }

    public RequestExecutor createExecutor(String[] allowedHosts, String[] allowedThumbprints, CacheStore cache) {
        return new BoxHttpExecutor(this.proxyConfig, new ThumbprintVerifier(allowedHosts, allowedThumbprints), cache);
    }

    public synchronized ProxyConfig getConfiguration() {
        return this.proxyConfig;
    }

    /**
     * executors created from now on use the {proxyConfig}
     */
    public synchronized void setProxy(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
        this.requestExecutor = null;
    }

    public void resetProxy() {
        setProxy(null);
    }

    /**
     * drops the proxy configuration and the shared executor
     */
    public void clear() {
        resetProxy();
    }
}
