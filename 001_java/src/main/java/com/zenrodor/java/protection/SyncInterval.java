/*
 * Enumerates five fixed intervals, each carrying one long time value that getTime returns
 * unchanged.
 */
package com.zenrodor.java.protection;

public enum SyncInterval {

    Immediately(0),
    TwoSeconds(2000),
    FifteenSeconds(15000),
    OneMinute(60000),
    FiveMinutes(300000);

    /**
     * The values match the constant names when read as milliseconds, for example TwoSeconds is 2 ×
     * 1000 = 2000 and Immediately is 0.
     */
    private final long time;

    SyncInterval(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
