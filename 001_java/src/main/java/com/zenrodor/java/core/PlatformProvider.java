/*
 * Gathers the platform-specific facts and services the core needs behind one interface. These
 * include RxJava schedulers for I/O and main-thread work, product and build identity, edition and
 * environment flags, operating system details, device identity, storage directories and UI-thread
 * dispatch. AppInfo forwards each of its static calls to one implementation of it. It also answers
 * 002's Environment (the facade behind support.Platform2) from the same facts, so that one
 * implementation serves both parts.
 */
package com.zenrodor.java.core;

import com.zenrodor.java.logging.LogEntry;
import com.zenrodor.java.support.Environment;

import io.reactivex.Scheduler;

import java.awt.GraphicsEnvironment;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public interface PlatformProvider extends Environment {

    Scheduler getIoScheduler();

    Scheduler getMainScheduler();

    String getVersionCode();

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

    boolean isDesktop();

    boolean isTestMode();

    String getOsName();

    String getOsVersion();

    String getHardwareId();

    void runOnUiThread(Runnable runnable);

    void printLogEntry(LogEntry entry);

    void openLink(String url);

    String getInternalsDirectory();

    String getDeviceName();

    String getLogDirectory();

    String getTempDirectory();

    boolean isInitialized();

    boolean isAndroid();

    // Environment, answered from the calls above as the implementation documents them: the
    // internals folder (getInternalsDirectory) holds the data and the cache folder is
    // getDeviceName; setTempPath opens a link and setListener prints an entry.

    @Override
    default boolean isProduction() {
        return !isDebug() && !isStaging() && !isTestMode();
    }

    @Override
    default boolean isTest() {
        return isTestMode();
    }

    @Override
    default boolean isBeta() {
        return isStaging();
    }

    /**
     * The desktop builds are the portable ones.
     */
    @Override
    default boolean isPortable() {
        return isDesktop();
    }

    @Override
    default boolean isHeadless() {
        return GraphicsEnvironment.isHeadless();
    }

    @Override
    default String getArchitecture() {
        return System.getProperty("os.arch");
    }

    @Override
    default void runAsync(Runnable runnable) {
        runOnUiThread(runnable);
    }

    @Override
    default void setListener(LogEntry listener) {
        printLogEntry(listener);
    }

    @Override
    default void setTempPath(String sTempPath) {
        openLink(sTempPath);
    }

    @Override
    default String getDataDirectory() {
        return getInternalsDirectory();
    }

    @Override
    default String getConfigDirectory() {
        return getInternalsDirectory();
    }

    @Override
    default String getCachePath() {
        return getDeviceName();
    }

    @Override
    default InputStream openInputStream(String path) {
        try {
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    default OutputStream openOutputStream(String path) {
        try {
            return new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }
}
