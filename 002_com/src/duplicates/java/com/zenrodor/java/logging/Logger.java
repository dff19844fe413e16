package com.zenrodor.java.logging;

import com.zenrodor.java.serialization.Parsers;
import com.zenrodor.java.support.FileHelper;
import com.zenrodor.java.support.Platform2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class Logger {

    /**
     * One instance per category, shared by all callers and filled by the getter below it on first
     * use.
     */
    private static Logger analyticsLogger;
    private static Logger appInfoLogger;
    private static Logger commonLogger;
    private static Logger coreLogger;
    private static Logger encryptionLogger;
    private static Logger mobileLocationLogger;
    private static Logger navigationLogger;
    private static Logger networkLogger;
    private static Logger settingsLogger;
    private static Logger storagesLogger;
    private static Logger uiLogger;
    private static Logger volumeWatcherLogger;

    /**
     * Each getter creates its category's Logger on the first call and returns that same instance
     * afterwards; construction also runs initialize.
     */
    public static Logger getAnalytics() {
        if (analyticsLogger == null) {
            analyticsLogger = new Logger(LogCategory.Analytics);
        }
        return analyticsLogger;
    }

    public static Logger getAppInfo() {
        if (appInfoLogger == null) {
            appInfoLogger = new Logger(LogCategory.AppInfo);
        }
        return appInfoLogger;
    }

    public static Logger getCommon() {
        if (commonLogger == null) {
            commonLogger = new Logger(LogCategory.Common);
        }
        return commonLogger;
    }

    public static Logger getCore() {
        if (coreLogger == null) {
            coreLogger = new Logger(LogCategory.Core);
        }
        return coreLogger;
    }

    public static Logger getEncryption() {
        if (encryptionLogger == null) {
            encryptionLogger = new Logger(LogCategory.Encryption);
        }
        return encryptionLogger;
    }

    public static Logger getMobileLocation() {
        if (mobileLocationLogger == null) {
            mobileLocationLogger = new Logger(LogCategory.MobileLocation);
        }
        return mobileLocationLogger;
    }

    public static Logger getNavigation() {
        if (navigationLogger == null) {
            navigationLogger = new Logger(LogCategory.Navigation);
        }
        return navigationLogger;
    }

    public static Logger getNetwork() {
        if (networkLogger == null) {
            networkLogger = new Logger(LogCategory.Network);
        }
        return networkLogger;
    }

    public static Logger getSettings() {
        if (settingsLogger == null) {
            settingsLogger = new Logger(LogCategory.Settings);
        }
        return settingsLogger;
    }

    public static Logger getStorages() {
        if (storagesLogger == null) {
            storagesLogger = new Logger(LogCategory.Storages);
        }
        return storagesLogger;
    }

    public static Logger getUi() {
        if (uiLogger == null) {
            uiLogger = new Logger(LogCategory.UI);
        }
        return uiLogger;
    }

    public static Logger getVolumeWatcher() {
        if (volumeWatcherLogger == null) {
            volumeWatcherLogger = new Logger(LogCategory.VolumeWatcher);
        }
        return volumeWatcherLogger;
    }

    /**
     * Shared by every logger: the single worker thread, the queue it consumes, the on/off switch
     * and whether a worker is currently running.
     */
    private static ExecutorService executor;
    static BlockingQueue<LogEntry> queue = new LinkedBlockingQueue<>();
    private static boolean enabled;
    private static boolean workerStarted;
    /**
     * All means no filtering.
     */
    private static LogCategory categoryFilter = LogCategory.All;
    /**
     * Opened lazily by writeEntry and closed by the worker after shutdown, when logFileName is
     * also reset so the next initialize picks the default name again.
     */
    static FileOutputStream outputStream;
    static String logFileName = null;
    private static byte[] salt;

    private LogCategory category;
    /**
     * Supplies entry ids; incrementAndGet makes the first id 1 and keeps ids unique across threads
     * and categories.
     */
    private static AtomicLong entryCounter = new AtomicLong();

    private Logger(LogCategory category) {
        this.category = category;
        initialize();
    }

    /**
     * Synchronized because every constructor and log call reaches it; it fills in only what is
     * missing, so while workerStarted stays true no second worker is started.
     */
    private static synchronized void initialize() {
        // Debug builds switch logging back on here even after setEnabled(false); otherwise enabled
        // keeps the last value from setEnabled, false by default.
        if (Platform2.isDebug()) {
            enabled = true;
        }
        if (!enabled) {
            return;
        }
        // close sets executor to null, so re-enabling creates a fresh single-thread executor here.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        if (queue == null) {
            queue = new LinkedBlockingQueue<LogEntry>();
        }
        if (logFileName == null) {
            logFileName = getDefaultLogFileName();
        }
        if (!workerStarted) {
            startWorker();
            workerStarted = true;
        }
    }

    private static String getDefaultLogFileName() {
        return "debug.seclog";
    }

    private static String createLogFileName() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss-a");
        return String.format("Zenrodor-%s.seclog", dateFormat.format(new Date()));
    }

    /**
     * Creates the 32 random bytes from SecureRandom on first use and reuses them afterwards.
     */
    private static byte[] getSalt() {
        if (salt == null) {
            salt = new byte[32];
            new SecureRandom().nextBytes(salt);
        }
        return salt;
    }

    /**
     * The worker blocks on take until an entry arrives and writes entries in queue order; the loop
     * ends only through an interrupt, which close causes with shutdownNow.
     */
    private static void startWorker() {
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    while (true) {
                        writeEntry(queue.take());
                    }
                } catch (InterruptedException e) {
                    // Locking Logger.class makes this wait until close has returned, so
                    // workerStarted is already false here; if logging was restarted in between,
                    // the queue is left to the new worker.
                    synchronized (Logger.class) {
                        // Drain the remaining entries after the executor was shut down
                        if (!workerStarted) {
                            for (LogEntry entry : queue) {
                                try {
                                    // Each pass takes the head of the queue, waiting up to 100 ms;
                                    // a second interrupt stops the drain and leaves the rest
                                    // unwritten.
                                    writeEntry(queue.poll(100, TimeUnit.MILLISECONDS));
                                } catch (InterruptedException iex) {
                                    return;
                                }
                            }
                        }
                    }
                } finally {
                    // Runs however the loop ends; the file is closed only if logging was not
                    // restarted, since a new worker would keep using the same open stream.
                    synchronized (Logger.class) {
                        if (!workerStarted) {
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                    outputStream = null;
                                } catch (IOException e) {
                                    // Just try to close, if it failed: there is nothing more we can do.
                                }
                            }
                            logFileName = null;
                        }
                    }
                }
            }
        });
    }

    /**
     * Writes the entry as one JSON line. The first write opens the file under the platform log
     * directory in append mode, creating it if absent, and later entries reuse that stream. Any
     * failure drops only this entry.
     */
    private static void writeEntry(LogEntry entry) {
        try {
            String json = Parsers.json.writeAsString(entry) + "\n";
            if (outputStream == null) {
                String logFilePath = Platform2.getLogDirectory() + File.separator + logFileName;
                File logFile = new File(logFilePath);
                if (!logFile.exists()) {
                    FileHelper.createFile(logFile);
                }
                outputStream = new FileOutputStream(logFile, true);
            }
            outputStream.write(json.getBytes("UTF-8"));
        } catch (Exception e) {
            // Failures while writing the log are ignored.
        }
    }

    /**
     * Writes a static field, so calling this on any logger changes which categories reach the
     * debug listener for all loggers.
     */
    public void setCategoryFilter(LogCategory category) {
        categoryFilter = category;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Enabling sets up the shared executor, queue and worker; disabling stops the worker only if
     * one is running and its executor is still live, so a second false call does nothing further.
     */
    public static void setEnabled(boolean value) {
        enabled = value;
        if (Logger.enabled) {
            initialize();
        } else if (workerStarted && executor != null && !executor.isShutdown() && !executor.isTerminated()) {
            close();
        }
    }

    /**
     * shutdownNow interrupts the worker's take, and clearing workerStarted under the same lock
     * tells the worker to drain the queue and close the file; it also lets initialize start a new
     * worker later.
     */
    private static synchronized void close() {
        executor.shutdownNow();
        executor = null;
        workerStarted = false;
    }

    /**
     * Verbose entries exist only in debug builds; elsewhere the call does nothing, not even
     * formatting.
     */
    public void verbose(String message, Object... arguments) {
        if (Platform2.isDebug()) {
            String text = format(message, arguments);
            log(LogLevel.Verbose, text, null);
        }
    }

    public void info(String message, Object... arguments) {
        String text = format(message, arguments);
        log(LogLevel.Info, text, null);
    }

    /**
     * dataName is the format pattern for the message; data goes into the entry's Data field
     * unchanged.
     */
    public void infoWithData(String dataName, String data, Object... arguments) {
        String text = format(dataName, arguments);
        log(LogLevel.Info, text, data);
    }

    public void warn(String message, Object... arguments) {
        String text = format(message, arguments);
        log(LogLevel.Warn, text, null);
    }

    /**
     * The message is the formatted text followed by a block naming the throwable's class and
     * message, e.g. "Type: IOException" and "Message: x"; the full stack trace goes into Data.
     */
    public void warnWithThrowable(String message, Throwable error, Object... arguments) {
        String messageText = format(message, arguments);
        String errorText = String.format("%s\n%s", messageText, describeThrowable(error));
        log(LogLevel.Warn, errorText, getStackTraceText(error));
    }

    public void warnWithData(String dataName, String data, Object... arguments) {
        String text = format(dataName, arguments);
        log(LogLevel.Warn, text, data);
    }

    public void error(String message, Object... arguments) {
        String text = format(message, arguments);
        log(LogLevel.Error, text, null);
    }

    public void errorWithThrowable(String message, Throwable error, Object... arguments) {
        String messageText = format(message, arguments);
        String errorText = String.format("%s\n%s", messageText, describeThrowable(error));
        log(LogLevel.Error, errorText, getStackTraceText(error));
    }

    public void errorWithData(String dataName, String data, Object... arguments) {
        String text = format(dataName, arguments);
        log(LogLevel.Error, text, data);
    }

    /**
     * Formats only when there is a non-empty pattern and at least one argument, then adds a
     * trailing newline; otherwise the text is returned as is, so a lone '%' without arguments is
     * never parsed. Example: format("id %d", 7) returns "id 7\n", while a null pattern stays null
     * and shows as "No Message".
     */
    private String format(String dataName, Object... arguments) {
        if (dataName != null && !dataName.isEmpty() && arguments != null && arguments.length > 0) {
            return String.format(dataName, arguments) + "\n";
        }
        return dataName;
    }

    private String describeThrowable(Throwable error) {
        String text = "---------- ERROR ----------\n" +
                "Type: " + error.getClass().getSimpleName() + "\n";
        text += "Message: " + error.getMessage() + "\n";
        return text;
    }

    /**
     * Captures the printStackTrace output, including any causes, as a string.
     */
    private String getStackTraceText(Throwable error) {
        Writer sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        error.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Running initialize first means the first call after enabling, or any call in a debug build,
     * finds the worker ready; when logging is disabled no entry is built.
     */
    private void log(LogLevel type, String text, String data) {
        initialize();
        if (!enabled) {
            return;
        }
        String tag = category.name();
        LogEntry entry = new LogEntry();
        entry.setId(entryCounter.incrementAndGet());
        entry.setTag(tag);
        entry.setType(type);
        entry.setMessage(text);
        // Null or empty data leaves the "No Data" default from LogEntry in place.
        if (data != null && !data.isEmpty()) {
            entry.setData(data);
        }
        // Debug builds hand the entry to the platform listener and never queue it or write it to
        // the file; other builds queue every entry, and the category filter does not apply there.
        if (Platform2.isDebug()) {
            if (categoryFilter == category || categoryFilter == LogCategory.All) {
                Platform2.setListener(entry);
            }
        } else {
            queue.add(entry);
        }
    }

    // Replaces the text by a salted SHA-256 based hash outside of debug builds
    public static String obfuscate(String text) {
        if (Platform2.isDebug()) {
            return text;
        }
        if (text == null) {
            return "#obfuscated_null";
        }
        try {
            byte[] plainText = text.getBytes("UTF-8");
            // The input is the salt followed by the UTF-8 text, e.g. 32 salt bytes plus "abc"
            // gives 35 bytes.
            byte[] toBeHashed = new byte[getSalt().length + plainText.length];
            for (int i = 0; i < getSalt().length; i++) {
                toBeHashed[i] = getSalt()[i];
            }
            for (int i = getSalt().length; i < plainText.length + getSalt().length; i++) {
                toBeHashed[i] = plainText[i - getSalt().length];
            }

            MessageDigest sha = MessageDigest.getInstance("SHA256");
            sha.reset();
            byte[] digest = sha.digest(toBeHashed);
            // The digest bytes are decoded as UTF-8 and the String hash code is passed through
            // Math.abs, so the result is a short decimal number.
            int obfuscated = Math.abs(new String(digest, "UTF-8").hashCode());

            return "#obfuscated_" + obfuscated;
        } catch (Exception e) {
            return "#obfuscated_message";
        }
    }
}
