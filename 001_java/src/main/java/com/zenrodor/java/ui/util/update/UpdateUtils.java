/*
 * Asks a remote update endpoint whether a newer build exists and returns its description, or null.
 * checkUpdate builds a GET URL from the platform, hardware id, OS name, Java version, app language
 * and app version, and sends it with the pinned-certificate client. It parses a 200 string body as
 * JSON into UpdateInfo. Any thrown exception is logged and turned into null, so callers only need
 * a null check.
 */
package com.zenrodor.java.ui.util.update;

import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.common.json.JsonParser;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.network.CertificatePinning;
import com.zenrodor.java.network.body.StringResponseBody;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpResponse;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.ui.util.ui.Multilanguage;

public class UpdateUtils {
    public static UpdateInfo checkUpdate() {
        // Windows maps to 100, macOS to 101 and every other OS to 102.
        int platformId;
        if (AppInfo.isWindows()) {
            platformId = 100;
        } else if (AppInfo.isMac()) {
            platformId = 101;
        } else {
            platformId = 102;
        }
        String appVersion = AppInfo.getVersion();

        try {
            String osVersion = System.getProperty("os.name");
            String netVersion = System.getProperty("java.version");

            // The lang parameter is the three-letter ISO code, for example eng for Locale.US.
            HttpUrl2 urlBuilder = HttpUrl2.create("https", "www.vendor.example").addPathSegment("ptc").addPathSegment("update.php").addQueryParameter("platform_id", String.valueOf(platformId)).addQueryParameter("hwid", AppInfo.getHardwareId())
                    .addQueryParameter("osVersion", osVersion).addQueryParameter("lang", Multilanguage.instance().getCurrentLocale().getISO3Language()).addQueryParameter("appVersion", appVersion)
                    .addQueryParameter("netVersion", netVersion).addQueryParameter("force", "false");

            HttpRequest request = new HttpRequest(HttpMethod.GET, urlBuilder);
            HttpResponse response = CertificatePinning.getInstance().createDefaultClient().execute(request, new CancelToken());

            // Non-200 statuses and non-string bodies both yield null without logging.
            if (response.getStatusCode() == HttpStatus.OK && response.getBody() instanceof StringResponseBody) {
                StringResponseBody body = (StringResponseBody) response.getBody();
                JsonParser jsonParser = new JsonParser();

                UpdateInfo updateInfo = jsonParser.read(body.getContent(), UpdateInfo.class);

                // An update is returned only when version, URL and signature are all present; a
                // partial reply counts as no update.
                if (updateInfo != null && updateInfo.getVersion() != null && updateInfo.getUrl() != null && updateInfo.getSignature() != null) {
                    return updateInfo;
                }

                return null;
            }

            return null;
        } catch (Exception e) {
            Logger.getInstance().error("update-utils check-update", e);
            return null;
        }
    }

    /**
     * Asks the update server for a newer version (see {@link #checkUpdate()}), under the name the
     * screens use.
     *
     * @return the offered update, or null if there is none or the check failed
     */
    public static UpdateInfo checkForUpdate() {
        return checkUpdate();
    }
}
