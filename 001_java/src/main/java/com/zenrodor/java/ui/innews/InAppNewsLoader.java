/*
 * Asks a news server whether in-app news exist for a user and, when the server answers OK, stores
 * that page's URL so getUrl can return it. The constructor fixes a platform tag once.
 * shouldShowInAppNews then builds a GET request whose query carries the platform, app version,
 * language and the user's id, account type, names and country, and executes it through the
 * certificate-pinned default client. The URL is recorded only on success, so getUrl returns null
 * until a call to shouldShowInAppNews has returned true.
 */
package com.zenrodor.java.ui.innews;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.keyholder2.User;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.CertificatePinning;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.ui.settings.ApplicationSettings;

import java.util.Locale;

/** Loads the InAppNews for a User */
public class InAppNewsLoader {
	
	/* current platform of the application, sent with the news request */
	private String platform;
	
	/* URL of the InAppNews for the User */
	private String url;
	
	/**
	 * creates a new InAppNewsLoader instance and initializes the platform used in the request URL
	 */
	public InAppNewsLoader() {
		// The branches are checked in order, so the first matching OS wins; if none matches and
		// AppInfo.isDesktop() is true, platform stays null.
		if (AppInfo.isWindows()) {
			this.platform = "PORTABLE_WINDOWS";
		} else if (AppInfo.isMac()) {
			this.platform = "PORTABLE_OSX";
		} else if (AppInfo.isLinux()) {
			this.platform = "PORTABLE_LINUX";
		} else if (!AppInfo.isDesktop()) {
			this.platform = "ANDROID";
		}
	}
	
	/**
	 * gets the InAppNews URL
	 * 
	 * @return in-app-news URL as String
	 */
	public String getUrl() {
		return this.url;
	}
	
	/**
	 * determines if InAppNews should be shown for the given User
	 * 
	 * @param user user for whom to show InAppNews
	 * @param settings Application-related settings
	 * @return true if InAppNews should be shown
	 */
	public boolean shouldShowInAppNews(User user, ApplicationSettings settings) {
		// A disabled setting returns before any network access and leaves url unchanged.
		if (!settings.getShowInAppNews()) {
			Logger.getUI().info("in-app-news-utils show-in-app-news-required | InAppNews disabled");
			return false;
		}
		
		// determin language
		String language = settings.getLanguageSettings();
		// A missing language falls back to the JVM default locale's language code, e.g. "de", and
		// is written back so later calls reuse it.
		if (language == null) {
			language = Locale.getDefault().getLanguage();
			settings.setLanguageSettings(language);
		}
		
		// build request URL
		HttpUrl2 requestUrl = HttpUrl2.create("https", "www.news-provider.example").addPathSegments("l").addPathSegments("in-app-news");
		requestUrl.addQueryParameter("platform", this.platform);
		requestUrl.addQueryParameter("version", AppInfo.getVersion());
		requestUrl.addQueryParameter("language", language);
		requestUrl.addQueryParameter("userId", user.getId());
		requestUrl.addQueryParameter("account", user.getAccountType().name());
		requestUrl.addQueryParameter("firstname", user.getFirstname());
		requestUrl.addQueryParameter("lastname", user.getLastname());
		requestUrl.addQueryParameter("country", user.getCountry());
		
		// query the server to test if InAppNews are available for the user
		HttpRequest request;
		try {
			request = new HttpRequest(HttpMethod.GET, requestUrl);
			// Each call gets a fresh CancelToken that nothing here cancels; any status other than
			// OK counts as no news.
			if (CertificatePinning.getInstance().createDefaultClient().execute(request, new CancelToken()).getStatusCode() == HttpStatus.OK) {
				Logger.getUI().info("in-app-news-utils show-in-app-news-required | found news for: %s", request.getUrl().toEncodedUriString());
				
				// The "&" separator assumes the encoded URL already has a query string, which the
				// parameters added above provide.
				this.url = request.getUrl().toEncodedUriString() + "&force=true";
				return true;
			}
			else {
				Logger.getUI().info("in-app-news-utils show-in-app-news-required | no news found for: %s", request.getUrl()
						.toEncodedUriString());
			}
		} catch (NetworkException e) {
			// Network failures are logged and treated like absent news: control falls through to
			// return false.
			Logger.getUI().errorWithException("in-app-news-utils show-in-app-news-required | failed to load news", e);	
		} catch (CancelledException e) {
			// cancelled request: no news to show
		}
		
		return false;
	}
}
