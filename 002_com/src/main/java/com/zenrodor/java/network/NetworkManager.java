package com.zenrodor.java.network;

import com.zenrodor.java.core.DatabaseManager;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.proxy.ProxySettings;

/**
 * creates the request executors of the app (the default one and ones with certificate pinning and an
 * ETag cache), all with the current proxy configuration: the one set here (002's proxy dialog), else
 * the program's own proxy setting (001's pre-session pane and settings dialog, kept by
 * CertificatePinning's ProxySettingsDao)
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
     * @return the shared executor without pinning and cache; its callers keep it (the analytics
     * service from its start), so each request takes the proxy configuration of its time
     */
    public synchronized RequestExecutor getRequestExecutor() {
        if (this.requestExecutor == null) {
            this.requestExecutor = new BoxHttpExecutor(null, null, null) {
                @Override
                public HttpExchange executeWithBody(Request request, CancellationToken cancellationToken) throws NetworkException, CancelledException {
                    return new BoxHttpExecutor(getConfiguration(), null, null).executeWithBody(request, cancellationToken);
                }
            };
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
        return new BoxHttpExecutor(getConfiguration(), new ThumbprintVerifier(allowedHosts, allowedThumbprints), cache);
    }

    public synchronized ProxyConfig getConfiguration() {
        if (this.proxyConfig != null) {
            return this.proxyConfig;
        }
        ProxySettings settings = getProgramSettings();
        if (settings == null) {
            return null;
        }
        return new ProxyConfig().setPacUrl(settings.getPacUrl())
                .setProxyHost(settings.getProxyHost()).setProxyPort(settings.getProxyPort())
                .setUsername(settings.getUsername()).setPassword(settings.getPassword())
                .setSecureProxyHost(settings.getSecureProxyHost()).setSecureProxyPort(settings.getSecureProxyPort())
                .setSecureUsername(settings.getSecureUsername()).setSecurePassword(settings.getSecurePassword());
    }

    /**
     * the program's setting lives in the settings database: none before that is open
     */
    private static ProxySettings getProgramSettings() {
        return DatabaseManager.manager == null ? null : CertificatePinning.getInstance().getConfiguration().getProxySettings();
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
