/*
 * Exposes the platform provider through static methods. Core code can then ask for schedulers,
 * version and edition flags, OS and device details and directories without holding a reference.
 * Every method forwards straight to the static provider field with no caching or defaults, so the
 * field must be assigned before the first call; until then each call throws a
 * NullPointerException.
 */
package com.zenrodor.java.core;

import com.zenrodor.java.logging.LogEntry;

import io.reactivex.Scheduler;

public class AppInfo {

    /**
     * One shared implementation for the whole process. Reassigning it changes the answer of every
     * later call, including isInitialized.
     */
    public static PlatformProvider provider;

    public static Scheduler getIoScheduler() {
        return provider.getIoScheduler();
    }

    public static Scheduler getMainScheduler() {
        return provider.getMainScheduler();
    }

    public static String getProductName() {
        return provider.getProductName();
    }

    public static String getVersion() {
        return provider.getVersion();
    }

    public static String getBuildNumber() {
        return provider.getBuildNumber();
    }

    public static boolean isFreeVersion() {
        return provider.isFreeVersion();
    }

    public static boolean isPremium() {
        return provider.isPremium();
    }

    public static boolean isDebug() {
        return provider.isDebug();
    }

    public static boolean isStaging() {
        return provider.isStaging();
    }

    public static boolean isBusinessAccount() {
        return provider.isBusinessAccount();
    }

    public static boolean isEnterprise() {
        return provider.isEnterprise();
    }

    public static boolean isWindows() {
        return provider.isWindows();
    }

    public static boolean isLinux() {
        return provider.isLinux();
    }

    public static boolean isMac() {
        return provider.isMac();
    }

    public static boolean isSandboxed() {
        return provider.isSandboxed();
    }

    public static boolean isOffline() {
        return provider.isOffline();
    }

    public static boolean isTestMode() {
        return provider.isTestMode();
    }

    public static String getOsName() {
        return provider.getOsName();
    }

    public static String getOsVersion() {
        return provider.getOsVersion();
    }

    public static String getLocale() {
        return provider.getLocale();
    }

    /**
     * Passes the task to the provider, which decides how it reaches the UI thread and whether this
     * call waits.
     */
    public static void runOnUiThread(Runnable task) {
        provider.runOnUiThread(task);
    }

    public static void setLogger(LogEntry logger) {
        provider.setLogger(logger);
    }

    public static void setUserAgent(String userAgent) {
        provider.setUserAgent(userAgent);
    }

    public static String getDeviceId() {
        return provider.getDeviceId();
    }

    public static String getDeviceName() {
        return provider.getDeviceName();
    }

    public static String getHomeDirectory() {
        return provider.getHomeDirectory();
    }

    public static String getCacheDirectory() {
        return provider.getCacheDirectory();
    }

    /**
     * Reports the provider's own readiness, so provider must already be non-null; this method
     * cannot detect an unset field.
     */
    public static boolean isInitialized() {
        return provider.isInitialized();
    }
}
