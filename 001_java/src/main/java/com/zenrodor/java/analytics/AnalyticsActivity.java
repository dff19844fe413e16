/*
 * One analytics event as Jackson serialises it: a timestamp in seconds, the activity data and a
 * copy of the user data taken when the event was created. The static track and trackAlways build
 * an event and hand it to the EntryPoint registered by the service; until one is registered they
 * do nothing. The two differ only in the sendOnlyChanged flag, which is left out of the JSON.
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

    @FieldTag
    @JsonProperty("userData")
    public Session userData;

    @JsonProperty("timeStamp")
    public long timeStamp;

    /**
     * Written as a property derived from activityData; the JSON creator accepts it but discards
     * it.
     */
    @JsonProperty("activityName")
    public String getName(){
        return this.activityData.getName();
    }

    @FieldTag
    @JsonProperty("activityData")
    public NamedItem activityData;

    @JsonIgnore
    private boolean sendOnlyChanged;

    @JsonIgnore
    private static EntryPoint EntryPoint = null;

    @JsonIgnore
    private static Session StaticUserData = null;

    /**
     * Used by Jackson when reading stored events; sendOnlyChanged then stays false.
     */
    @JsonCreator
    private AnalyticsActivity(@JsonProperty("timeStamp") long timeStamp, @JsonProperty("activityData") NamedItem activityData,
                              @JsonProperty("userData") Session userData, @JsonProperty("activityName") String activityName) {
        this.timeStamp = timeStamp;
        this.activityData = activityData;
        this.userData = userData;
    }

    public AnalyticsActivity(NamedItem data, boolean sendOnlyChanged) {
        // Integer division truncates milliseconds to seconds, so 1500000000123 ms becomes
        // 1500000000.
        this.timeStamp = System.currentTimeMillis() / 1000;
        this.sendOnlyChanged = sendOnlyChanged;

        if (StaticUserData != null) {
            // Copying freezes the user fields as they are now; if no UserData is registered, the
            // field stays null.
            this.userData = StaticUserData.copy();
        }

        this.activityData = data;
    }

    public boolean isSendOnlyChanged() {
        return this.sendOnlyChanged;
    }

    public void setSendOnlyChanged(boolean value) {
        this.sendOnlyChanged = value;
    }

    public static void setEntryPoint(EntryPoint instance) {
        EntryPoint = instance;
    }

    public static void setStaticUserData(Session staticUserData) {
        StaticUserData = staticUserData;
    }

    public static void track(NamedItem data) {
        AnalyticsActivity.trackActivity(data, true);
    }

    public static void trackAlways(NamedItem data) {
        AnalyticsActivity.trackActivity(data, false);
    }

    /**
     * Any exception, whether from copying or from enqueue, is logged and swallowed, so tracking
     * never fails its caller.
     */
    private static void trackActivity(NamedItem data, boolean sendOnlyChanged) {
        try {
            if (EntryPoint == null) {
                return;
            }

            final AnalyticsActivity activity = new AnalyticsActivity(data, sendOnlyChanged);
            EntryPoint.enqueue(activity);
        } catch (Exception e) {
            Logger.getAnalytics().errorWithException("analytics-activity track | could not create or track activity", e);
        }
    }
}
