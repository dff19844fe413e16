/*
 * Base for analytics services that builds one session shared with AnalyticsActivity, reads
 * settings from the server while constructing, and creates one AnalyticsEntryPoint whose loop runs
 * on a single-thread executor. reload decides from the user and server flags whether to rebuild
 * the pipeline through startTracking and resume the entry point, or to pause it. The pipeline
 * deduplicates, optionally encrypts with the user key, persists to a local database, batches,
 * throttles and sends over HTTP. Methods that change the entry point hold one lock, and subclasses
 * must call registerListener before settings changes trigger reload.
 */
package com.zenrodor.java.analytics;

import com.zenrodor.java.analytics.api.PipelineBuilder;
import com.zenrodor.java.analytics.api.Session;
import com.zenrodor.java.analytics.api.Validatable;
import com.zenrodor.java.analytics.builder.PipelineBuilderImpl;
import com.zenrodor.java.crypto.keys.SymmetricKey;
import com.zenrodor.java.crypto.exception.CryptoException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.network.HttpExchange;
import com.zenrodor.java.network.HttpMethod;
import com.zenrodor.java.network.NetworkManager;
import com.zenrodor.java.network.Request;
import com.zenrodor.java.network.RequestExecutor;
import com.zenrodor.java.network.UrlBuilder;
import com.zenrodor.java.network.content.StringContent;
import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.common.support.Platform;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class AbstractAnalyticsService {

	private final AnalyticsSettings settings;
	/**
	 * Runs the entry point loop; stop and awaitShutdown shut it down, after which the entry point
	 * ignores pause, resume and setHandler.
	 */
	private final ExecutorService executor;
	private final String url;
	private final String authToken;
	private final String dbPath;
	private final RequestExecutor httpClient;
	private final String appId;
	private final AnalyticsEntryPoint entryPoint;

	/**
	 * Replaced on every startTracking call, which first shuts down the previous one.
	 */
	private ScheduledExecutorService scheduler;
	/**
	 * Null until trySetUser; a null key gives an unencrypted pipeline and clears the user identity
	 * fields.
	 */
	private SymmetricKey analyticsKey;
	private final Object lock;
	private final Session userData;

	protected AbstractAnalyticsService(AnalyticsSettings settings, String url, String authToken, String appId) {
		assert settings != null;

		userData = new Session();
		// Published before any activity can be built, so every activity takes its user data from
		// this session.
		AnalyticsActivity.setStaticUserData(userData);

		this.url = url;
		this.authToken = authToken;
		this.appId = appId;
		dbPath = Platform.getDataDirectory() + File.separator + "analytics.db";
		httpClient = NetworkManager.getInstance().getRequestExecutor();
		lock = new Object();
		this.settings = settings;
		this.executor = Executors.newSingleThreadExecutor();
		// Runs a blocking HTTP request in the constructor; no listener is registered yet, so this
		// update triggers no reload. If the request fails, update receives null and resets to the
		// defaults.
		this.settings.update(loadSettingsFromServer());
		analyticsKey = null;
		AnalyticsEntryPoint entry = null;
		try {
			// A null builder leaves the entry point with no handler and paused; its enabled check
			// reads the settings live, so enqueue stops as soon as the user disables analytics.
			entry = AnalyticsEntryPoint.create(null, new Validatable() {

				@Override
				public boolean isValid() {
					return settings.isUserEnabled();
				}
			}, executor);
		} catch (CryptoException e) {
			Logger.getAnalytics().errorWithThrowable("abstract-analytics-service create-entry-point", e);
			// A failure here makes construction fail.
			throw new IllegalStateException(e);
		}
		entryPoint = entry;

		AnalyticsActivity.setEntryPoint(entryPoint);
	}

	/**
	 * Returns true only when both flags are on and the pipeline was rebuilt without an exception;
	 * any failure pauses the entry point and returns false.
	 */
	protected boolean reload() {
		synchronized (lock) {
			if (settings.isUserEnabled() && settings.isAnalyticsServerEnabled()) {

				try {
					startTracking(analyticsKey);
					entryPoint.resume();
					return true;
				} catch (Exception e) {
					entryPoint.pause();
					Logger.getAnalytics().errorWithThrowable("abstract-analytics-service reload", e);
					return false;
				}

			} else {
				entryPoint.pause();
				return false;
			}
		}
	}

	protected abstract void onInitialized();

	protected void onSettingsChanged() {
		reload();
	}

	/**
	 * The listener runs on the thread that changed a setting, while the settings' listener lock is
	 * held.
	 */
	protected void registerListener() {
		settings.addListener(new Runnable() {

			@Override
			public void run() {
				onSettingsChanged();
			}
		});
	}

	public void start() {
		reload();
	}

	public void pause() {
		synchronized (lock) {
			entryPoint.pause();
		}
	}

	/**
	 * shutdownNow interrupts the loop, which drains the queue unless paused; waiting on the future
	 * throws TimeoutException if the loop is still running after timeoutMillis.
	 */
	public boolean awaitShutdown(int timeoutMillis) throws InterruptedException, TimeoutException, ExecutionException {
		synchronized (lock) {
			executor.shutdownNow();
			entryPoint.future.get(timeoutMillis, TimeUnit.MILLISECONDS);
			return executor.isTerminated();
		}
	}

	/**
	 * The shut-down executor cannot restart, so the service stays inactive afterwards.
	 */
	public void stop() {
		synchronized (lock) {
			if (scheduler != null) {
				scheduler.shutdownNow();
			}
			executor.shutdownNow();
		}
	}

	/**
	 * Not synchronized itself; reload calls it under the lock. Each call replaces the scheduler
	 * and the whole pipeline.
	 */
	public void startTracking(SymmetricKey userAnalyticsKey) throws CryptoException {
		if (scheduler != null) {
			scheduler.shutdownNow();
		}

		scheduler = Executors.newSingleThreadScheduledExecutor();
		PipelineBuilder builder = null;
		if (userAnalyticsKey == null) {
			// With no key, the account type, device id and user id are cleared, so unencrypted
			// activities carry none of them.
			clearUserData();
		}

		builder = new PipelineBuilderImpl(scheduler);
		builder.deduplicate();
		if (userAnalyticsKey != null) {
			builder.encrypt(userAnalyticsKey);
		}
		// The same maxItemCount caps both the database and the batch stage; with defaults, batches
		// of 25 from at most 4000 stored items.
		builder.persist(dbPath, settings.getMaxItemCount())
				.batch(settings.getBulkSize(), settings.getMaxItemCount()).throttle()
				.setOperator(httpClient, url, authToken, appId);
		entryPoint.setHandler(builder);
	}

	private void clearUserData() {
		userData.accountType = null;
		userData.deviceId = null;
		userData.userId = null;
	}

	protected boolean trySetUser(SymmetricKey userAnalyticsKey) {

		if (userAnalyticsKey == null) {
			// A null key shuts both executors down for good, not just pauses them.
			stop();
			Logger.getAnalytics().error("abstract-analytics-service try-set-user | user has no analytics key");
			return false;
		}
		this.analyticsKey = userAnalyticsKey;
		return reload();
	}

	/**
	 * Returns null on any failure; update treats null as the default settings.
	 */
	private AnalyticsSettings loadSettingsFromServer() {
		AnalyticsSettings res = null;
		try {
			Request req = new Request(HttpMethod.GET, UrlBuilder.parse(url).addPathSegment("settings"));
			req.addHeader("Authorization", "Bearer " + authToken);
			HttpExchange exchange = httpClient.execute2(req, null);
			// Assumes a string body; any other content type fails the cast and ends up in the
			// catch.
			StringContent content = (StringContent) exchange.getContent();
			res = Parsers.json.read(content.getContentString(), AnalyticsSettings.class);
		} catch (Exception e) {
			Logger.getAnalytics().errorWithThrowable("abstract-analytics-service load-settings-from-server", e);
		}
		return res;
	}

	/**
	 * These accessors act on the shared session, so activities created later see the new values.
	 */
	protected String getAppVersion() {
		return userData.appVersion;
	}

	protected void setAppVersion(String appVersion) {
		userData.appVersion = appVersion;
	}

	protected String getClientId() {
		return userData.clientId;
	}

	protected void setClientId(String clientId) {
		userData.clientId = clientId;
	}

	protected String getPlatform() {
		return userData.platform;
	}

	protected void setPlatform(String platform) {
		userData.platform = platform;
	}

	protected String getDeviceId() {
		return userData.deviceId;
	}

	protected void setDeviceId(String deviceId) {
		userData.deviceId = deviceId;
	}

	protected String getUserId() {
		return userData.userId;
	}

	protected void setUserId(String userId) {
		userData.userId = userId;
	}

	protected String getAccountType() {
		return userData.accountType;
	}

	protected void setAccountType(String accountType) {
		userData.accountType = accountType;
	}

}
