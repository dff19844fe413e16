/*
 * Analytics service client that ties the current user account to an analytics backend. create
 * picks the debug or production endpoint and app key from AppInfo.isDebug, builds the client,
 * registers it for settings and starts it. When settings are ready, onSettingsReady asks the
 * AccountProvider for the current account. With no account it reloads, and with a new account
 * whose analytics key is accepted it records the account type, user id and device id.
 */
package com.zenrodor.java.auth.analytics;

import com.zenrodor.java.analytics.AbstractAnalyticsService;
import com.zenrodor.java.analytics.AnalyticsSettings;
import com.zenrodor.java.keyholder2.User;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.crypto.keys.KeyType;

public class AnalyticsClient extends AbstractAnalyticsService
{
    /**
     * Queried on every onSettingsReady call, so it must return the account in use at that moment,
     * or null.
     */
    private final AccountProvider accountProvider;
    /**
     * Set only in the constructor; onSettingsReady passes it to setDeviceId, so the device id is
     * this value and not the account id.
     */
    private String deviceId;
    public static final String PROD_URL = "https://analytics.vendor.example/api/v0";
    public static final String PROD_APP_KEY = "<PROD_APP_KEY>";
    public static final String DEV_URL = "https://dev-analytics.vendor.example/api/v0";
    public static final String DEV_APP_KEY = "<DEV_APP_KEY>";
    public static final String APP_ID = "<APP_ID>";
    
    private AnalyticsClient(final AnalyticsSettings settings, final AccountProvider accountProvider, final String deviceId, final String appVersion, final String clientId, final String platform, final String serviceUrl, final String appKey, final String appId) {
        super(settings, serviceUrl, appKey, appId);
        this.accountProvider = accountProvider;
        this.deviceId = deviceId;
        this.setAppVersion(appVersion);
        this.setClientId(clientId);
        this.setPlatform(platform);
    }
    
    @Override
    public void onSettingsReady() {
        User user;
        // With no current account the client reloads and leaves all user fields untouched.
        if ((user = this.accountProvider.getCurrentAccount()) == null) {
            this.reload();
            return;
        }
        // Runs only for an account other than the one already set, and trySetUser must accept its
        // ANALYTICS key, otherwise nothing below changes. Example: getUserId() gives "a" and the
        // account is "b" with a usable key, so all three values are set.
        if (!user.getId().equals(this.getUserId()) && this.trySetUser(user.getKeys().get(KeyType.ANALYTICS))) {
            this.setAccountType(user.getAccountType().getDisplayName());
            this.setUserId(user.getId());
            this.setDeviceId(this.deviceId);
        }
    }
    
    public static AnalyticsClient create(final AnalyticsSettings settings, final AccountProvider accountProvider, final String deviceId, final String appVersion, final String clientId, final String platform) {
        final String serviceUrl;
        final String appKey;
        // Debug builds get the same values as DEV_URL and DEV_APP_KEY, and all other builds get
        // the PROD_ pair.
        if (AppInfo.isDebug()) {
            serviceUrl = DEV_URL;
            appKey = DEV_APP_KEY;
        }
        else {
            serviceUrl = PROD_URL;
            appKey = PROD_APP_KEY;
        }
        final AnalyticsClient analyticsClient;
        (analyticsClient = new AnalyticsClient(settings, accountProvider, deviceId, appVersion, clientId, platform, serviceUrl, appKey, APP_ID)).listenForSettings();
        analyticsClient.start();
        return analyticsClient;
    }
}
