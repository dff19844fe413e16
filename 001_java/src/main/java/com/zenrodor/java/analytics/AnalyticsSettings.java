/*
 * Analytics configuration read from the server's JSON, with change notification. Each setter fires
 * every registered listener, but only when the value actually changes. update copies a
 * server-provided instance field by field and fires once if anything differed. Listeners run
 * synchronously on the caller's thread while the listener lock is held.
 */
package com.zenrodor.java.analytics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedList;
import java.util.List;

public class AnalyticsSettings {
    @JsonProperty("userEnabled")
    private boolean userEnabled = false;

    @JsonProperty("bulksize")
    private int bulkSize = 25;

    @JsonProperty("maxItemCount")
    private int maxItemCount = 4000;

    @JsonProperty("analyticsEnabled")
    private boolean analyticsServerEnabled = false;

    /**
     * Separate from this object's own monitor; it guards only the listener list.
     */
    private final Object listenerLock = new Object();

    private final List<Runnable> listeners;

    /**
     * Jackson constructor mapping the server's field names, including the lower-case "bulksize".
     */
    @JsonCreator
    private AnalyticsSettings(@JsonProperty("userEnabled")boolean userEnabled, @JsonProperty("bulksize")int bulkSize,
                              @JsonProperty("maxItemCount")int maxItemCount, @JsonProperty("analyticsEnabled") boolean analyticsServerEnabled) {
        this.userEnabled = userEnabled;
        this.bulkSize = bulkSize;
        this.maxItemCount = maxItemCount;
        this.analyticsServerEnabled = analyticsServerEnabled;
        this.listeners = new LinkedList<Runnable>();
    }

    public AnalyticsSettings() {
        this.listeners = new LinkedList<Runnable>();
    }

    public void addListener (Runnable listener) {
        synchronized(this.listenerLock) {
            this.listeners.add(listener);
        }
    }

    public int getBulkSize() {
        return this.bulkSize;
    }

    public void setBulkSize(int value) {
        if (value == this.bulkSize) {
            return;
        }

        this.bulkSize = value;
        this.notifyListeners();
    }

    public int getMaxItemCount() {
        return this.maxItemCount;
    }

    public void setMaxItemCount(int value) {
        if (this.maxItemCount == value) {
            return;
        }

        this.maxItemCount = value;
        this.notifyListeners();
    }

    public boolean isAnalyticsServerEnabled() {
        return this.analyticsServerEnabled;
    }

    public void setAnalyticsServerEnabled(boolean value) {
        if (value == this.analyticsServerEnabled) {
            return;
        }

        this.analyticsServerEnabled = value;
        this.notifyListeners();
    }

    public boolean isUserEnabled() {
        return this.userEnabled;
    }

    public void setUserEnabled(boolean value) {
        if (value == this.userEnabled) {
            return;
        }

        this.userEnabled = value;
        this.notifyListeners();
    }

    /**
     * Copies bulk size, max item count and the server flag, but never userEnabled, which only
     * setUserEnabled changes. A null argument resets those three fields to the defaults: bulk 25,
     * max 4000, server off.
     */
    public void update(AnalyticsSettings settings) {
        if (settings == null) {
            settings = new AnalyticsSettings();
        }

        // Set by any single change, so listeners run once however many fields differ.
        boolean anyChanged = false;

        if (this.bulkSize != settings.bulkSize) {
            this.bulkSize = settings.bulkSize;
            anyChanged = true;
        }

        if (this.maxItemCount != settings.maxItemCount) {
            this.maxItemCount = settings.maxItemCount;
            anyChanged = true;
        }

        if (this.analyticsServerEnabled != settings.analyticsServerEnabled) {
            this.analyticsServerEnabled = settings.analyticsServerEnabled;
            anyChanged = true;
        }

        if(anyChanged){
            this.notifyListeners();
        }
    }

    /**
     * Runs listeners in registration order; an exception from one skips the rest and propagates to
     * the caller of the setter or update.
     */
    private void notifyListeners() {
        synchronized (this.listenerLock) {
            for (Runnable listener : this.listeners) {
                listener.run();
            }
        }
    }
}
