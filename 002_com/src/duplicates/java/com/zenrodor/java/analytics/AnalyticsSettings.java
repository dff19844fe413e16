/*
 * Holds the analytics batch size, storage cap and enable flags, read from JSON whose keys bulksize
 * and analyticsEnabled differ from the field names. Registered Runnables are run synchronously
 * whenever a setter or update actually changes a value.
 */
package com.zenrodor.java.analytics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedList;
import java.util.List;

/**
 * The settings for the analytics service.
 */
public class AnalyticsSettings {

	/**
	 * Whether analytics is enabled for the user.
	 */
	@JsonProperty("userEnabled")
	private boolean userEnabled = false;

	/**
	 * The number of items sent together in one bulk.
	 */
	@JsonProperty("bulksize")
	private int bulkSize = 25;

	/**
	 * The maximum amount of items to store in the database.
	 */
	@JsonProperty("maxItemCount")
	private int maxItemCount = 4000;

	/**
	 * Whether analytics is enabled for the server.
	 */
	@JsonProperty("analyticsEnabled")
	private boolean analyticsServerEnabled = false;

	/**
	 * Guards the listener list for both registration and notification.
	 */
	private final Object listenerLock = new Object();
	private final List<Runnable> listeners;

	/**
	 * Properties missing from the JSON arrive as Jackson's primitive defaults, false or 0, not as
	 * the field initializers.
	 */
	@JsonCreator
	private AnalyticsSettings(@JsonProperty("userEnabled") boolean userEnabled,
			@JsonProperty("bulksize") int bulkSize, @JsonProperty("maxItemCount") int maxItemCount,
			@JsonProperty("analyticsEnabled") boolean analyticsServerEnabled) {
		this.userEnabled = userEnabled;
		this.bulkSize = bulkSize;
		this.maxItemCount = maxItemCount;
		this.analyticsServerEnabled = analyticsServerEnabled;
		listeners = new LinkedList<Runnable>();
	}

	public AnalyticsSettings() {
		listeners = new LinkedList<Runnable>();
	}

	public void addListener(Runnable updateable) {

		synchronized (listenerLock) {
			listeners.add(updateable);
		}
	}

	public int getBulkSize() {
		return bulkSize;
	}

	public void setBulkSize(int bulkSize) {
		// Each setter returns early on an equal value, so listeners fire only on a real change.
		if (bulkSize == this.bulkSize) {
			return;
		}
		this.bulkSize = bulkSize;
		notifyListeners();
	}

	public int getMaxItemCount() {
		return maxItemCount;
	}

	public void setMaxItemCount(int maxItemCount) {
		if (this.maxItemCount == maxItemCount) {
			return;
		}
		this.maxItemCount = maxItemCount;
		notifyListeners();
	}

	public boolean isAnalyticsServerEnabled() {
		return analyticsServerEnabled;
	}

	public void setAnalyticsServerEnabled(boolean analyticsEnabled) {
		if (analyticsEnabled == this.analyticsServerEnabled) {
			return;
		}
		this.analyticsServerEnabled = analyticsEnabled;
		notifyListeners();
	}

	public boolean isUserEnabled() {
		return userEnabled;
	}

	public void setUserEnabled(boolean analyticsEnabled) {
		if (analyticsEnabled == this.userEnabled) {
			return;
		}
		this.userEnabled = analyticsEnabled;
		notifyListeners();
	}

	/**
	 * Copies bulk size, item cap and server flag but never userEnabled, so server data cannot
	 * change the user's choice. Several changes give one notification; for example, bulkSize 50
	 * updated with null becomes 25 and listeners run once.
	 */
	public void update(AnalyticsSettings newSettings) {
		if (newSettings == null) {
			newSettings = new AnalyticsSettings();
		}
		boolean changed = false;
		if (bulkSize != newSettings.bulkSize) {
			bulkSize = newSettings.bulkSize;
			changed = true;
		}
		if (maxItemCount != newSettings.maxItemCount) {
			maxItemCount = newSettings.maxItemCount;
			changed = true;
		}
		if (analyticsServerEnabled != newSettings.analyticsServerEnabled) {
			analyticsServerEnabled = newSettings.analyticsServerEnabled;
			changed = true;
		}
		if (changed) {
			notifyListeners();
		}
	}

	/**
	 * Listeners run in registration order on the caller's thread while the lock is held.
	 */
	private void notifyListeners() {
		synchronized (listenerLock) {
			for (Runnable item : listeners) {
				item.run();
			}
		}
	}
}
