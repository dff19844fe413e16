/*
 * Gathers the platform-specific facts and services the core needs behind one interface. These
 * include RxJava schedulers for I/O and main-thread work, product and build identity, edition and
 * environment flags, operating system details, device identity, storage directories and UI-thread
 * dispatch. AppInfo forwards each of its static calls to one implementation of it.
 */
package com.zenrodor.java.core;

import com.zenrodor.java.logging.LogEntry;

import io.reactivex.Scheduler;

public interface PlatformProvider {

    Scheduler getIoScheduler();

    Scheduler getMainScheduler();

    String getProductName();

    String getVersion();

    String getBuildNumber();

    boolean isFreeVersion();

    boolean isPremium();

    boolean isDebug();

    boolean isStaging();

    boolean isBusinessAccount();

    boolean isEnterprise();

    boolean isWindows();

    boolean isMac();

    boolean isSandboxed();

    boolean isLinux();

    boolean isOffline();

    boolean isTestMode();

    String getOsName();

    String getOsVersion();

    String getLocale();

    void runOnUiThread(Runnable runnable);

    void setLogger(LogEntry logger);

    void setUserAgent(String userAgent);

    String getDeviceId();

    String getDeviceName();

    String getHomeDirectory();

    String getCacheDirectory();

    boolean isInitialized();
}
