/*
 * Holds one trackable event for Jackson serialization: the item, a timestamp in seconds and
 * session data taken from a static session. The analytics service sets the static entry point and
 * session; track and trackAlways build an activity and hand it to the entry point, and do nothing
 * while no entry point is set.
 */
package com.zenrodor.java.analytics;

import com.zenrodor.java.analytics.api.NamedItem;
import com.zenrodor.java.analytics.api.Session;
import com.zenrodor.java.processing.FieldTag;
import com.zenrodor.java.logging.Logger;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class AnalyticsActivity {

	@JsonIgnore
	private static AnalyticsEntryPoint EntryPoint = null;

	@JsonIgnore
	private static Session StaticUserData = null;

	@FieldTag
	@JsonProperty("activityData")
	public NamedItem activityData;

	@JsonProperty("timeStamp")
	public long timeStamp;

	@FieldTag
	@JsonProperty("userData")
	public Session userData;

	@JsonProperty("activityName")
	public String getName() {
		// Serialized as activityName; throws NullPointerException when activityData is null.
		return activityData.getName();
	}

	@JsonIgnore
	private boolean sendOnlyChanged;

	/**
	 * The activityName argument is ignored because the name always comes from activityData;
	 * sendOnlyChanged stays false.
	 */
	@JsonCreator
	private AnalyticsActivity(@JsonProperty("timeStamp") long timeStamp, @JsonProperty("activityData") NamedItem activityData,
			@JsonProperty("userData") Session userData, @JsonProperty("activityName") String activityName) {
		this.timeStamp = timeStamp;
		this.activityData = activityData;
		this.userData = userData;
	}

	public AnalyticsActivity(NamedItem activity, boolean sendOnlyChanged) {
		// Whole seconds, for example 12345 ms becomes 12.
		timeStamp = System.currentTimeMillis() / 1000;
		this.sendOnlyChanged = sendOnlyChanged;
		// Without a static session, userData stays null.
		if (StaticUserData != null) {
			userData = StaticUserData.copy();
		}

		this.activityData = activity;
	}

	public boolean isSendOnlyChanged() {
		return sendOnlyChanged;
	}

	public void setSendOnlyChanged(boolean sendOnlyChanged) {
		this.sendOnlyChanged = sendOnlyChanged;
	}

	public static void setEntryPoint(AnalyticsEntryPoint entryPoint) {
		EntryPoint = entryPoint;
	}

	public static void setStaticUserData(Session userData) {
		StaticUserData = userData;
	}

	/**
	 * Enqueues the given activity to be tracked.
	 * 
	 * @param activity
	 *            The activity.
	 */
	public static void track(NamedItem activity) {
		trackActivity(activity, true);
	}

	/**
	 * Enqueues the given activity to be tracked even if it was tracked before
	 * with the same properties.
	 * 
	 * @param activity
	 *            The activity.
	 */
	public static void trackAlways(NamedItem activity) {
		trackActivity(activity, false);
	}
	
	/**
	 * Every exception, including one from enqueue, is logged and swallowed, so tracking never
	 * throws to callers.
	 */
	private static void trackActivity(NamedItem activity, boolean onlyChanged) {
		try {
			if (EntryPoint == null) {
				return;
			}
			AnalyticsActivity analyticsActivity = new AnalyticsActivity(activity, onlyChanged);
			EntryPoint.enqueue(analyticsActivity);
		} catch (Exception e) {
			Logger.getAnalytics().errorWithThrowable("analytics-activity track | could not create or track activity", e);
		}
	}
}
