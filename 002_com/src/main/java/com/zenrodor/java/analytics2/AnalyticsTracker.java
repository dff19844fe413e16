/*
 * Reports analytics for the account that is signed in, and uses the development endpoint and key
 * in debug builds. create picks the endpoint, builds the tracker, registers it for settings and
 * then starts it. When settings are ready, onSettingsReady reloads while there is no account. For
 * an account not yet recorded, it hands over the account's analytics key and then records the
 * account type, the id and this device's id.
 */
package com.zenrodor.java.analytics2;

import com.zenrodor.java.analytics.AbstractAnalyticsService;
import com.zenrodor.java.analytics.AnalyticsSettings;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.keyserver.membership.User;
import com.zenrodor.java.crypto.keys.KeyType;

public class AnalyticsTracker extends AbstractAnalyticsService {
  public static final String analyticsUrl = "https://analytics.service.example/api/v0";
  public static final String analyticsKey = "{ANALYTICS_KEY}";
  public static final String devAnalyticsUrl = "https://dev-analytics.service.example/api/v0";
  public static final String devAnalyticsKey = "{DEV_ANALYTICS_KEY}";
  public static final String productId = "PRODUCT_ID";

  /**
   * The tracker asks this provider for the account each time settings become ready.
   */
  private final AccountProvider accountProvider;
  /**
   * The device id is set only after an account's analytics key has been accepted.
   */
  private String deviceId;

  /**
   * The constructor is private, so every instance comes from create, which supplies the endpoint
   * and key.
   */
  private AnalyticsTracker(AnalyticsSettings settings, AccountProvider accountProvider, String deviceId, String appVersion, String clientId, String platform, String analyticsUrl, String analyticsKey, String productId) {
    super(settings, analyticsUrl, analyticsKey, productId);
    this.accountProvider = accountProvider;
    this.deviceId = deviceId;
    setAppVersion(appVersion);
    setClientId(clientId);
    setPlatform(platform);
  }

  @Override
  public void onSettingsReady() {
    User user;
    // With no account yet, the tracker reloads and leaves the recorded user untouched.
    if ((user = this.accountProvider.getCurrentAccount()) == null) {
      reload();
      return;
    }

    // An account that is already recorded is skipped. The id is stored only when trySetUser
    // accepts the analytics key, so after a refusal the next call tries the same account again.
    if (!user.getId().equals(getUserId())) {
      if (trySetUser(user.getKeys().get(KeyType.ANALYTICS))) {
        // set account type
        setAccountType(user.getAccountType().getDisplayName());

        setUserId(user.getId());

        // set device id
        setDeviceId(deviceId);
      }
    }
  }

  public static AnalyticsTracker create(AnalyticsSettings settings, AccountProvider accountProvider, String deviceId, String appVersion, String clientId, String platform) {
    String analyticsUrl;
    String analyticsKey;

    // Set analytics endpoint and analytics key based on debug mode
    if (Platform2.isDebug()) {
      analyticsUrl = devAnalyticsUrl;
      analyticsKey = devAnalyticsKey;
    } else {
      analyticsUrl = AnalyticsTracker.analyticsUrl;
      analyticsKey = AnalyticsTracker.analyticsKey;
    }

    AnalyticsTracker tracker;
    (tracker = new AnalyticsTracker(settings, accountProvider, deviceId, appVersion, clientId, platform, analyticsUrl, analyticsKey, productId)).listenForSettings();
    tracker.start();

    return tracker;
  }
}
