/*
 * Exposes the platform provider through static methods. Core code can then ask for schedulers,
 * version and edition flags, OS and device details and directories without holding a reference.
 * Every method forwards straight to the static provider field with no caching or defaults, so the
 * field must be assigned before the first call; until then each call throws a
 * NullPointerException.
 */
package com.zenrodor.java.core;

import com.zenrodor.java.common.util.NetworkHelper;
import com.zenrodor.java.logging.LogEntry;
import com.zenrodor.java.logging.Logger;

import io.reactivex.Scheduler;

import java.io.File;
import java.text.SimpleDateFormat;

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

    public static String getVersion() {
        return provider.getVersion();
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

    public static boolean isTestMode() {
        return provider.isTestMode();
    }

    public static String getOsName() {
        return provider.getOsName();
    }

    public static String getOsVersion() {
        return provider.getOsVersion();
    }

    /**
     * Passes the task to the provider, which decides how it reaches the UI thread and whether this
     * call waits.
     */
    public static void runOnUiThread(Runnable task) {
        provider.runOnUiThread(task);
    }

    public static void printLogEntry(LogEntry entry) {
        provider.printLogEntry(entry);
    }

    public static void openLink(String url) {
        provider.openLink(url);
    }

    public static String getInternalsDirectory() {
        return provider.getInternalsDirectory();
    }

    public static String getDeviceName() {
        return provider.getDeviceName();
    }

    public static String getLogDirectory() {
        return provider.getLogDirectory();
    }

    public static String getTempDirectory() {
        return provider.getTempDirectory();
    }

    /**
     * Reports the provider's own readiness, so provider must already be non-null; this method
     * cannot detect an unset field.
     */
    public static boolean isInitialized() {
        return provider.isInitialized();
    }

    public static String getHardwareId() {
        return provider.getHardwareId();
    }

    public static String getVersionCode() {
        return provider.getVersionCode();
    }

    /**
     * The provider answers the system info through getBuildNumber (see the desktop
     * implementation).
     */
    public static String getSystemInfo() {
        return provider.getBuildNumber();
    }

    public static boolean isDesktop() {
        return provider.isDesktop();
    }

    /**
     * The provider reports macOS Sierra, where the application folder is checked, through
     * isSandboxed.
     */
    public static boolean isMacOsSierra() {
        return provider.isSandboxed();
    }

    /**
     * The folder that holds the application: the parent of the internals folder.
     */
    public static String getAppPath() {
        return new File(provider.getInternalsDirectory()).getParent();
    }

    public static String getLogFilePath() {
        return Logger.getLogFilePath();
    }

    /**
     * Whether a network connection is up, which the web login needs.
     */
    public static boolean isOnline() {
        return NetworkHelper.isOnline();
    }

    /**
     * Whether date patterns may use the ISO 8601 offset letter X.
     */
    public static boolean supportsIsoOffsetPattern() {
        try {
            new SimpleDateFormat("XXX");
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
