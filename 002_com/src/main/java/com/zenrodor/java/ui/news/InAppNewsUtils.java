/*
 * Asks a news endpoint whether in-app news exists for the current user, platform, build and
 * language, and remembers a URL to show it. loadInAppNews returns false at once when news is
 * switched off. Otherwise it stores a default language when none is saved and sends a GET with
 * user and platform values added through addHeader. On HTTP 200 it records the request URL with
 * force=true appended. getUrl returns null until a load succeeds, and a later failed load keeps
 * the previous value.
 */
package com.zenrodor.java.ui.news;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.core.UserInfo;
import com.zenrodor.java.network.HttpMethod;
import com.zenrodor.java.network.NetworkManager;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.UrlBuilder;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.ui.settings.ApplicationSettings;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.Locale;

public class InAppNewsUtils {

    private String url;
    /**
     * Stays null when no platform check matches, such as a headless non-desktop runtime, and that
     * null is what addHeader then receives.
     */
    private String platform; // portable or android

    public InAppNewsUtils() {
        // Desktop checks run first; any non-headless runtime other than Windows, macOS or Linux is
        // labelled ANDROID.
        if (Platform2.isWindows()) {
            this.platform = "PORTABLE_WINDOWS";
        } else if (Platform2.isMac()) {
            this.platform = "PORTABLE_OSX";
        } else if (Platform2.isLinux()) {
            platform = "PORTABLE_LINUX";
        } else if (!Platform2.isHeadless()) {
            this.platform = "ANDROID";
        }
    }

    public String getUrl() {
        return url;
    }

    public boolean loadInAppNews(UserInfo userInfo, ApplicationSettings applicationSettings) {
        // Returning here skips the network call entirely and leaves url unchanged.
        if (!applicationSettings.getShowInAppNews()) {
            Logger.getUi().info("in-app-news-utils show-in-app-news-required | InAppNews disabled");
            return false;
        }

        String currentLanguage = applicationSettings.getLanguageSettings();
        // The fallback is written back to settings, so later calls send the same language even if
        // the default locale changes.
        if (currentLanguage == null) {
            currentLanguage = Locale.getDefault().getLanguage();
            applicationSettings.setLanguageSettings(currentLanguage);
        }

        final UrlBuilder builder = UrlBuilder.create("https", "www.newsvendor.example")
                .addPathSegment("l").addPathSegment("in-app-news");

        builder.addHeader("platform", platform);
        builder.addHeader("version", Platform2.getBuildNumber());
        builder.addHeader("language", currentLanguage);

        // set user infos for finding correct in app news
        builder.addHeader("userId", userInfo.getId());
        // getAccountType must be non-null here because name() is called on it.
        builder.addHeader("account", userInfo.getAccountType().name());
        builder.addHeader("firstname", userInfo.getFirstname());
        builder.addHeader("lastname", userInfo.getLastname());
        builder.addHeader("country", userInfo.getCountry());

        try {
            final Request request = new Request(HttpMethod.GET, builder);
            // Only HttpStatus.OK counts as news; any other code, for example 204 or 404, goes to
            // the else branch and the method returns false.
            if (NetworkManager.getInstance().getHttpClient().execute(request, new CancellationToken())
                    .getStatusCode() == HttpStatus.OK) {
                Logger.getUi().info("in-app-news-utils show-in-app-news-required | found news for: %s",
                        request.getResource().buildEncodedString());

                // The force=true parameter is appended with an ampersand, so it is added to the
                // end of the encoded request URL.
                this.url = request.getResource().buildEncodedString() + "&force=true";

                return true;
            } else {
                Logger.getUi().info("in-app-news-utils show-in-app-news-required | no news found for: %s",
                        request.getResource().buildEncodedString());
            }
        } catch (final UnsupportedEncodingException ex) {
            Logger.getUi().error("in-app-news-utils show-in-app-news-required | failed to load news", ex);
        } catch (final URISyntaxException ex) {
            Logger.getUi().error("in-app-news-utils show-in-app-news-required | failed to load news", ex);
        } catch (final NetworkException ex) {
            Logger.getUi().error("in-app-news-utils show-in-app-news-required | failed to load news", ex);
        } catch (final CancelledException ex) {
        }

        // Reached after a non-OK status or any caught exception; a CancelledException is swallowed
        // without being logged.
        return false;
    }

}
