/*
 * Answers the PlatformProvider queries for a portable desktop build. Most flags are constants, the
 * OS checks read the os.name and os.version system properties, and getVersion reads
 * Implementation-Version from the jar manifest, falling back to "0". All directory methods build
 * on getWorkingDirectory, the folder holding the jar. getInternalsDirectory appends
 * .zenrodor-internals to it, and the cache, log, temp and uuid paths sit below that. Several methods
 * do other work than their names suggest: setTempPath opens a link.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.logging.LogEntry;
import com.zenrodor.java.logging.LogLevel;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.core.PlatformProvider;
import com.zenrodor.java.ui.ZenrodorApp;

import io.reactivex.Scheduler;
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javafx.application.Platform;

/**
 * Provides platform (operating-system) specific functionality.
 */
public class PlatformHelperImpl implements PlatformProvider {

    /**
     * Returned whenever no manifest version can be read; isDebug compares against it to detect a
     * run outside a jar.
     */
    private static final String fallbackVersion = "0";

    /**
     * Provides the io scheduler.
     */
    @Override
    public Scheduler getIoScheduler() {
        // Returns RxJava's io scheduler, which runs work on background threads.
        return Schedulers.io();
    }

    /**
     * Provides the JavaFX platform scheduler.
     */
    @Override
    public Scheduler getMainScheduler() {
        // Returns the JavaFX application-thread scheduler, so work scheduled on it runs on the UI
        // thread.
        return JavaFxScheduler.platform();
    }

    /**
     * Provides the current version.
     */
    @Override
    public String getVersionCode() {
        // Returns the same value as getVersion, so isDebug's comparison is really a check on the
        // version.
        return getVersion();
    }

    /**
     * Provides the current Zenrodor for Java version.
     */
    @Override
    public String getVersion() {
        try {
            //Extract version from the jar manifest
            String className = PlatformHelperImpl.class.getSimpleName() + ".class";
            // The URL of this class file tells whether the code runs from a jar; a class loaded
            // from a directory has a file: URL and gets the fallback version.
            String classPath = PlatformHelperImpl.class.getResource(className).toString();
            if (!classPath.startsWith("jar")) {
                return fallbackVersion;
            }
            // For "jar:file:/opt/app.jar!/com/.../PlatformHelperImpl.class", everything after the
            // "!" is replaced, giving "jar:file:/opt/app.jar!/META-INF/MANIFEST.MF".
            String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";
            Manifest manifest;
            try (InputStream in = new URL(manifestPath).openStream()) {
                manifest = new Manifest(in);
            }
            Attributes attr = manifest.getMainAttributes();
            // getValue returns null when the attribute is absent, so a manifest without it yields
            // null rather than the fallback.
            return attr.getValue("Implementation-Version");
        } catch (Exception ex) {
            return fallbackVersion;
        }
    }

    /**
     * Provides the operating system name and version.
     */
    @Override
    public String getBuildNumber() {
        // Joins the lowercased OS name and the raw OS version with a single space.
        return System.getProperty("os.name").toLowerCase() + " " + System.getProperty("os.version");
    }

    /**
     * Is this a free version of Zenrodor for Java?
     * @return false if this was a paid version
     */
    @Override
    public boolean isFreeVersion() {
        return true;
    }

    /**
     * Is this a premium/full version of Zenrodor for Java?
     * @return true if this was a paid version
     */
    @Override
    public boolean isPremium() {
        return false;
    }

    /**
     * Is this a debug version of Zenrodor for Java?
     * @return true if this was a debug version
     */
    @Override
    public boolean isDebug() {
        // True only when the property parses to 1 and the version equals the fallback "0". A jar
        // whose manifest gives another version therefore does not count as debug even with the
        // property set.
        if (System.getProperty("platform.is.debug") != null && Integer.valueOf(System.getProperty("platform.is.debug")) == 1 && fallbackVersion.equals(getVersionCode())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks if execution environment is Android.
     *
     * @return true if execution environment is Android
     */
    @Override
    public boolean isAndroid() {
        return false;
    }

    /**
     * Provides whether the account is a Enterprise account.
     */
    @Override
    public boolean isEnterprise() {
        return false;
    }

    /**
     * Provides whether the account is a Business Account.
     */
    @Override
    public boolean isBusinessAccount() {
        return false;
    }

    /**
     * Provides whether the execution platform is Windows.
     */
    @Override
    public boolean isWindows() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("windows") || os.contains("nt")) {
            return true;
        }
        return false;
    }

    /**
     * Provides whether the execution platform is Mac OS.
     */
    @Override
    public boolean isMac() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("mac")) {
            return true;
        }
        return false;
    }

    /**
     * Provides whether the execution platform is Mac OS 10.12.
     */
    @Override
    public boolean isSandboxed() {
        String os = System.getProperty("os.name").toLowerCase();
        String version = System.getProperty("os.version");
        // The version is matched by prefix, so 10.12 and its point releases match while other
        // macOS versions do not.
        if (os.contains("mac") && version.startsWith("10.12")) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the execution platform is Linux.
     */
    @Override
    public boolean isLinux() {
        return System.getProperty("os.name").toLowerCase().contains("linux");
    }

    /**
     * Provides whether the application runs on a desktop.
     */
    @Override
    public boolean isDesktop() {
        return true;
    }

    /**
     * Provides whether this is a build for the staging servers; like test mode, a build flag that
     * the desktop release does not set.
     */
    @Override
    public boolean isStaging() {
        return false;
    }

    /**
     * Provides whether the application runs in test mode.
     */
    @Override
    public boolean isTestMode() {
        return false;
    }

    /**
     * Returns the name of the current operating system.
     */
    @Override
    public String getOsName() {
        // Prefixes the OS name with "Portable ", while getOsVersion returns only "Portable".
        return "Portable " + System.getProperty("os.name");
    }

    /**
     * Returns the operation system version.
     */
    @Override
    public String getOsVersion() {
        return "Portable";
    }

    /**
     * Returns the hardware id stored in the uuid file, creating and storing a random one if none can be read.
     */
    @Override
    public String getHardwareId() {
        // The internals folder is created first so that the uuid file can be written below it.
        final File dir = new File(getInternalsDirectory());
        if (!dir.exists()) {
            dir.mkdirs();
        }

        final LocalFile uuidFile = LocalFile.fromPath(getInternalsDirectory() + File.separator + "uuid");
        String uuid = null;
        if (uuidFile.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(uuidFile.openInputStream()));
                final StringBuilder text = new StringBuilder();
                // Every line read gets a line separator appended, and the text is trimmed before
                // use; an existing empty file yields "" and is not replaced.
                String line = reader.readLine();
                while (line != null) {
                    text.append(line).append(System.lineSeparator());
                    line = reader.readLine();
                }
                // uuid is set only after the whole file has been read, so a read error leaves it
                // null, and a new id is then generated and written over the file.
                uuid = text.toString().trim();
            } catch (final IOException e) {
                Logger.getUI().warnWithException("platform-helper-impl caluclate-hardware-id", e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        Logger.getUI().warnWithException("platform-helper-impl caluclate-hardware-id", e);
                    }
                }
            }
        }

        // If the write fails, the fresh id is still returned but not stored, so the next call
        // produces a different one.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            PrintStream writer = null;
            try {
                writer = new PrintStream(uuidFile.openOutputStream());
                writer.print(uuid);
                writer.flush();
            } catch (final FileNotFoundException e) {
                Logger.getUI().warnWithException("platform-helper-impl caluclate-hardware-id", e);
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
        }

        return uuid;
    }

    /**
     * Executes a runnable on the UI thread.
     */
    @Override
    public void runOnUiThread(Runnable runnable) {
        Platform.runLater(runnable);
    }

    /**
     * Prints a log entry to the console, errors in red.
     */
    @Override
    public void printLogEntry(LogEntry entry) {
        // ANSI escape sequences for reset, bold and red styles, used to colour console output.
        String colour_end = "\033[0m";
        String colour_bold = "\033[1m";
        String colour_red = "\033[31;21m";
        String colour_red_bold = "\033[31;1m";
        String colour_red_light = "\033[31m";

        Date date = new Date();
        // Verbose, Info and Warn entries are printed with a bold header; every other level is
        // printed in red.
        if (entry.getType() == LogLevel.Verbose || entry.getType() == LogLevel.Info || entry.getType() == LogLevel.Warn) {
            System.out.println(colour_bold + date.toString() + ": [" + entry.getTag() + "]" + colour_end + " " + entry.getMessage());
            // A data value of "No Data" is treated like a missing payload, so no extra line is
            // printed.
            if (entry.getData() != null && !entry.getData().equals("No Data")) {
                System.out.println(entry.getData());
            }
        } else {
            System.out.println(colour_red_bold + date.toString() + ": [" + entry.getTag() + "]" + colour_red + " " + entry.getMessage() + colour_end);
            if (entry.getData() != null && !entry.getData().equals("No Data")) {
                System.out.println(colour_red_light + entry.getData() + colour_end);
            }
        }
    }

    /**
     * Opens the given hyperlink.
     */
    @Override
    public void openLink(String link) {
        String url = link;
        // Passes the argument on as a URL to ZenrodorApp's hyperlink handler.
        ZenrodorApp.getInstance().onHyperlinkClicked(url);
    }

    /**
     * Provides the internals directory next to the application.
     */
    @Override
    public String getInternalsDirectory() {
        // Every path method below builds on this folder, so they all fail with
        // getWorkingDirectory's RuntimeException if the code location cannot be turned into a URI.
        return getWorkingDirectory() + File.separator + ".zenrodor-internals";
    }

    /**
     * Provides the cache directory.
     */
    @Override
    public String getDeviceName() {
        return getInternalsDirectory() + File.separator + "cache";
    }

    /**
     * Provides the log directory.
     */
    @Override
    public String getLogDirectory() {
        return getInternalsDirectory() + File.separator + "log";
    }

    /**
     * Provides the temporary files directory.
     */
    @Override
    public String getTempDirectory() {
        return getInternalsDirectory() + File.separator + "files" + File.separator + "temp";
    }

    @Override
    public boolean isInitialized() {
        // Always reports not initialized.
        return false;
    }

    /**
     * Get the directory from where the jar is started.
     *
     * @return the path to the current working directory
     */
    private String getWorkingDirectory() {
        try {
            // When packaged, the code source location is the jar file, so its parent is the folder
            // containing the jar; run from a class directory, it is that directory's parent.
            String path = PlatformHelperImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            LocalFile file = LocalFile.fromPath(path);
            return file.getParent();
        } catch (URISyntaxException ex) {
            Logger.getUI().errorWithException("platform-helper-impl get-working-directory", ex);
            // The exception is rethrown unchecked, so callers of the path methods get a
            // RuntimeException rather than a fallback path.
            throw new RuntimeException(ex);
        }
    }
}
