package com.zenrodor.java.core;

import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.settings.ServerSettings;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Builds the SDK of the 002 app (an {@link AccountLinker} over the engine {@link ZenrodorCore}):
 * the device it runs on, the store of its encrypted settings, the client credentials and the
 * address and certificate pins of the account server. The settings are written on one background
 * thread, which also prepares the settings cipher once.
 */
public class SettingsBuilder {

    /** The account server of release builds; the host setting (zenrodor.hosts) can point it elsewhere. */
    public static final String DEFAULT_BASE_URL = "https://api.vendor.example/v0/";

    static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "zenrodor-sdk-settings");
        thread.setDaemon(true);
        return thread;
    });

    static {
        executor.execute(new InitCryptoRunnable());
    }

    private String deviceName;
    private String hardwareId;
    private SettingsDao settingsStore;
    private String clientId;
    private String clientSecret;
    private String baseUrl = DEFAULT_BASE_URL;
    private String[] allowedThumbprints;
    private String[] allowedHosts;

    /**
     * @param deviceName the name the account server shows for this device (the OS version)
     * @param hardwareId the id of the device hardware (the architecture)
     */
    public SettingsBuilder setPlatform(String deviceName, String hardwareId) {
        this.deviceName = deviceName;
        this.hardwareId = hardwareId;
        return this;
    }

    public SettingsBuilder setSettingsStore(SettingsDao settingsStore) {
        this.settingsStore = settingsStore;
        return this;
    }

    public SettingsBuilder setClientCredentials(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        return this;
    }

    public SettingsBuilder setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public SettingsBuilder setPinning(String[] allowedThumbprints, String[] allowedHosts) {
        this.allowedThumbprints = allowedThumbprints;
        this.allowedHosts = allowedHosts;
        return this;
    }

    /**
     * Builds the SDK. When the host setting points the account server's host at another server,
     * the certificate pins are left out (the unpinned form of the debug environment).
     */
    public AccountLinker build(SdkEventListener listener) {
        ZenrodorSettings settings = new ZenrodorSettings(this.settingsStore, new SettingsExecutorDispatcher(this));

        ServerSettings serverSettings = settings.getKeyServerSettings();
        serverSettings.setClientId(this.clientId);
        serverSettings.setClientSecret(this.clientSecret);
        serverSettings.setBaseUrl(this.baseUrl);
        if (!HostMapping.isMapped(URI.create(this.baseUrl).getHost())) {
            serverSettings.setAllowedThumbprints(this.allowedThumbprints);
            serverSettings.setAllowedHosts(this.allowedHosts);
        }

        return new AccountLinker(settings, new DeviceInfo(this.deviceName, this.hardwareId), listener, executor);
    }
}
