/*
 * Records log entries per category through singleton Logger objects that share one set of static
 * state: the enabled flag, a single-thread executor, a queue, the open output stream and the log
 * file name. Each logging call formats its message, builds a LogEntry with the next counter id,
 * and either passes it to AppInfo.printLogEntry in debug mode or queues it. Outside debug mode a
 * background worker takes queued entries and appends each as one JSON line to a file in the log
 * directory. Disabling shuts the executor down, which makes the worker drain, close the stream and
 * reset the file name.
 */
package com.zenrodor.java.logging;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.common.json.JsonMapper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Categorized logger which writes log entries to a log file
 */
public class Logger {
    private static Logger analyticsInstance;
    private static Logger appInfoInstance;
    private static Logger commonInstance;
    private static Logger coreInstance;
    private static Logger encryptionInstance;
    private static Logger mobileLocationInstance;
    private static Logger navigationInstance;
    private static Logger networkInstance;
    private static Logger settingsInstance;
    private static Logger storagesInstance;
    private static Logger uiInstance;
    private static Logger volumeWatcherInstance;
    private static ExecutorService executor;
    /**
     * Entries waiting for the worker; outside debug mode log adds here and the worker blocks on
     * take until one arrives.
     */
    static BlockingQueue<LogEntry> queue = new LinkedBlockingQueue<>();
    private static boolean enabled;
    /**
     * Set once the worker is submitted, so repeated initialize calls never start a second worker;
     * close clears it.
     */
    private static boolean started;
    private static LogCategory categoryFilter = LogCategory.All;
    /**
     * Opened by writeEntry on the first entry and kept open across writes until the worker stops.
     */
    static OutputStream outputStream;
    static String logFileName = null;
    private static byte[] salt;

    private LogCategory category;
    /**
     * Shared by all categories, so entry ids rise across every Logger, starting at 1.
     */
    private static AtomicLong counter = new AtomicLong();

    public static Logger getAnalytics() {
        // Singleton per category; every getter follows this same pattern, and constructing any
        // instance runs initialize.
        if (analyticsInstance == null) {
            analyticsInstance = new Logger(LogCategory.Analytics);
        }

        return analyticsInstance;
    }

    public static Logger getAppInfo() {
        if (appInfoInstance == null) {
            appInfoInstance = new Logger(LogCategory.AppInfo);
        }

        return appInfoInstance;
    }

    public static Logger getCommon() {
        if (commonInstance == null) {
            commonInstance = new Logger(LogCategory.Common);
        }

        return commonInstance;
    }

    public static Logger getCore() {
        if (coreInstance == null) {
            coreInstance = new Logger(LogCategory.Core);
        }

        return coreInstance;
    }

    public static Logger getEncryption() {
        if (encryptionInstance == null) {
            encryptionInstance = new Logger(LogCategory.Encryption);
        }

        return encryptionInstance;
    }

    public static Logger getMobileLocation() {
        if (mobileLocationInstance == null) {
            mobileLocationInstance = new Logger(LogCategory.MobileLocation);
        }

        return mobileLocationInstance;
    }

    public static Logger getNavigation() {
        if (navigationInstance == null) {
            navigationInstance = new Logger(LogCategory.Navigation);
        }

        return navigationInstance;
    }

    public static Logger getNetwork() {
        if (networkInstance == null) {
            networkInstance = new Logger(LogCategory.Network);
        }

        return networkInstance;
    }

    public static Logger getSettings() {
        if (settingsInstance == null) {
            settingsInstance = new Logger(LogCategory.Settings);
        }

        return settingsInstance;
    }

    public static Logger getStorages() {
        if (storagesInstance == null) {
            storagesInstance = new Logger(LogCategory.Storages);
        }

        return storagesInstance;
    }

    public static Logger getUI() {
        if (uiInstance == null) {
            uiInstance = new Logger(LogCategory.UI);
        }

        return uiInstance;
    }

    public static Logger getVolumeWatcher() {
        if (volumeWatcherInstance == null) {
            volumeWatcherInstance = new Logger(LogCategory.VolumeWatcher);
        }

        return volumeWatcherInstance;
    }

    /**
     * The other part's name for getUI.
     */
    public static Logger getUi() {
        return getUI();
    }

    /**
     * Logger without a category of its own, as used by the storage operators, the HTTP client and
     * the tasks: entries are tagged Common. get, getDefault, getLogger, getInfoLogger and
     * getErrorLogger are the names other files use for it.
     */
    public static Logger getInstance() {
        return getCommon();
    }

    public static Logger get() {
        return getCommon();
    }

    public static Logger getDefault() {
        return getCommon();
    }

    public static Logger getLogger() {
        return getCommon();
    }

    public static Logger getInfoLogger() {
        return getCommon();
    }

    public static Logger getErrorLogger() {
        return getCommon();
    }

    /**
     * Named factories that other files use for a category: app and getDiagnostics log under
     * AppInfo, navigation under Navigation, the settings stores and their DAOs under Settings and
     * the proxy settings under Network.
     */
    public static Logger app() {
        return getAppInfo();
    }

    public static Logger getDiagnostics() {
        return getAppInfo();
    }

    public static Logger navigation() {
        return getNavigation();
    }

    public static Logger forSettings() {
        return getSettings();
    }

    public static Logger forDatabaseAccess() {
        return getSettings();
    }

    public static Logger forDatabaseSetup() {
        return getSettings();
    }

    public static Logger dao() {
        return getSettings();
    }

    public static Logger proxy() {
        return getNetwork();
    }

    /**
     * Constructor of Logger
     * @param category
     */
    private Logger(LogCategory category) {
        this.category = category;
        initialize();
    }

    /**
     * Initializes the Logger properly.
     */
    private synchronized static void initialize() {
        // Debug mode forces logging on, and because log calls initialize every time,
        // setEnabled(false) in debug mode lasts only until the next log call.
        if (AppInfo.isDebug()) {
            Logger.enabled = true;
        }

        if (!Logger.enabled) {
            return;
        }

        // Each piece of shared state is created only when missing, so initialize can run on every
        // log call; after close the executor is null and a new one is made here.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        if (queue == null) {
            queue = new LinkedBlockingQueue<>();
        }

        if (logFileName == null) {
            logFileName = defaultLogFileName();
        }

        if (!started) {
            startWorker();
            started = true;
        }
    }

    /**
     * Defines the filename for the log file
     * @return
     */
    private static String defaultLogFileName() {
        return "debug.seclog";
    }

    /**
     * The path of the log file that writeEntry appends to.
     */
    public static String getLogFilePath() {
        return AppInfo.getLogDirectory() + File.separator + (logFileName != null ? logFileName : defaultLogFileName());
    }

    /**
     *  Creates a time-stamped filename for a log file
     * @return
     */
    private static String createLogFileName() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss-a");
        String date = sdf.format(new java.util.Date());
        return String.format("Zenrodor-%s.seclog", date);
    }

    /**
     * Get the salt for the log values. Generates a new one if there is no one yet
     * @return salt as byte array
     */
    private static byte[] getSalt() {
        // Generated on first use, so equal messages hash to equal results within one run but to
        // different results across runs.
        if (salt == null) {
            salt = new byte[32];
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);
        }

        return salt;
    }

    /**
     * Start the asynchronous logging thread
     */
    private static void startWorker() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks until an entry arrives; shutdownNow in close interrupts this wait and
                    // moves control to the draining branch.
                    while (true) {
                        writeEntry(queue.take());
                    }
                } catch (InterruptedException e) {
                    //loop through remaining log entries
                    for (LogEntry entry : queue) {
                        // Writes entries still queued after the interrupt, waiting at most 100 ms
                        // for each; a second interrupt stops draining at once.
                        try {
                            writeEntry(queue.poll(100, TimeUnit.MILLISECONDS));
                        } catch (InterruptedException exc) {
                            // stop draining when interrupted again
                            return;
                        }
                    }

                    // The queue is cleared only after a full drain; initialize builds a fresh one
                    // on the next enable or log call.
                    queue = null;
                } finally {
                    // Runs on every worker exit, so the stream is closed and the next worker
                    // reopens the file on its first write.
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                            outputStream = null;
                        } catch (IOException exc) {
                            // Ignore any exception while closing the output stream
                        }
                    }

                    // Resetting the name makes initialize fall back to the default name next time.
                    logFileName = null;
                }
            }
        });
    }

    /**
     * Writes a entry to the used output stream.
     * @param entry
     */
    private static void writeEntry(LogEntry entry) {
        // Any exception in serialising, opening or writing is swallowed, so that entry is dropped
        // and the worker loop continues with the next one.
        try {
            // Each entry becomes one JSON object plus a newline, so the file holds one entry per
            // line.
            String output = JsonMapper.JsonSerializer.serialize(entry);
            output += "\n";

            if (outputStream == null) {
                // The path is the log directory plus logFileName, e.g. debug.seclog by default,
                // and is resolved only while no stream is open.
                LocalFile logFile = LocalFile.fromPath(AppInfo.getLogDirectory() + File.separator + logFileName);

                if (!logFile.exists()) {
                    FileUtils.createEmptyFile(logFile);
                }
                // Opened in append mode so entries from earlier runs stay in the file.
                outputStream = logFile.openAppendStream(true);
            }

            outputStream.write(output.getBytes("UTF-8"));
        } catch (Exception e) {
            // Note: Ignore any exception during log writing
        }
    }

    /**
     * Sets the category filter.
     *
     * Note: in debug mode only entries whose category equals this filter pass, unless the
     *       filter is 'All'
     * @param filter
     */
    public void setCategoryFilter(LogCategory filter) {
        // Although called on one instance, this sets the static filter shared by every category's
        // Logger.
        categoryFilter = filter;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;

        if (enable) {
            initialize();
        } else {
            // close runs only for a started worker whose executor is still live, so repeated
            // disables do nothing.
            if (started && executor != null && !executor.isShutdown() && !executor.isTerminated()) {
                // Note: only call close if already started and executor has not been closed already
                close();
            }
        }
    }

    /**
     * Close the Logging Thread
     */
    private static void close() {
        // shutdownNow interrupts the worker's take, triggering its drain and cleanup; resetting
        // started lets a later initialize submit a new worker.
        executor.shutdownNow();
        try {
            // Wait for the worker's drain and cleanup so a later worker does not share its state.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        executor = null;
        started = false;
    }

    public void verbose(String message, Object... args) {
        //write only in debug-mode
        if (AppInfo.isDebug()) {
            // Outside debug mode verbose messages are dropped before any formatting.
            message = format(message, args);
            log(LogLevel.Verbose, message, null);
        }
    }

    public void info(String message, Object... args) {
        message = format(message, args);
        log(LogLevel.Info, message, null);
    }

    public void infoWithData(String message, String data, Object... args) {
        message = format(message, args);
        log(LogLevel.Info, message, data);
    }

    public void warn(String message, Object... args) {
        message = format(message, args);
        log(LogLevel.Warn, message, null);
    }

    public void warnWithException(String message, Throwable error, Object... args) {
        message = format(message, args);
        // The exception's type and message go into the message text, while the full stack trace
        // becomes the entry's data.
        message += "\n" + describeThrowable(error);
        String stacktrace_string = stackTraceOf(error);
        log(LogLevel.Warn, message, stacktrace_string);
    }

    public void warnWithData(String message, String data, Object... args) {
        message = format(message, args);
        log(LogLevel.Warn, message, data);
    }

    public void error(String message, Object... args) {
        message = format(message, args);
        log(LogLevel.Error, message, null);
    }

    public void errorWithException(String message, Throwable error, Object... args) {
        message = format(message, args);
        message += "\n" + describeThrowable(error);
        String stacktrace_string = stackTraceOf(error);
        log(LogLevel.Error, message, stacktrace_string);
    }

    public void errorWithData(String message, String data, Object... args) {
        message = format(message, args);
        log(LogLevel.Error, message, data);
    }

    /**
     * The other part's name for warnWithException.
     */
    public void warnWithThrowable(String message, Throwable error, Object... args) {
        warnWithException(message, error, args);
    }

    /**
     * The other part's name for errorWithException; logException, logError and exception are
     * further names for it.
     */
    public void errorWithThrowable(String message, Throwable error, Object... args) {
        errorWithException(message, error, args);
    }

    public void logException(String message, Throwable error, Object... args) {
        errorWithException(message, error, args);
    }

    public void logError(String message, Throwable error, Object... args) {
        errorWithException(message, error, args);
    }

    public void exception(String message, Throwable error, Object... args) {
        errorWithException(message, error, args);
    }

    /**
     * Debug output with data: like verbose, written only in debug mode.
     */
    public void debug(String message, String data, Object... args) {
        if (AppInfo.isDebug()) {
            message = format(message, args);
            log(LogLevel.Verbose, message, data);
        }
    }

    /**
     * Debug output of an error: like verbose, written only in debug mode, with the exception's type
     * and message in the text and its stack trace as data.
     */
    public void debug(String message, Throwable error, Object... args) {
        if (AppInfo.isDebug()) {
            message = format(message, args);
            message += "\n" + describeThrowable(error);
            log(LogLevel.Verbose, message, stackTraceOf(error));
        }
    }

    /**
     * An info entry with data (log) or an error entry with the exception (log with a throwable).
     */
    public void log(String message, String data, Object... args) {
        infoWithData(message, data, args);
    }

    public void log(String message, Throwable error, Object... args) {
        errorWithException(message, error, args);
    }

    /**
     * An info entry whose data is a sensitive value, which the caller passes through obfuscate.
     */
    public void sensitive(String message, String data, Object... args) {
        infoWithData(message, data, args);
    }

    private String format(String message, Object... args) {
        // Formatting applies only when arguments are given, e.g. "x=%d" with 5 gives "x=5\n"; a
        // message without arguments is returned unchanged, keeping literal % signs as they are.
        if (message != null && !message.isEmpty() && args != null && args.length > 0) {
            message = String.format(message, args);
            message += "\n";
        }

        return message;
    }

    /**
     * Represents one Exception as String
     * @param error
     * @return String representing the exception
     */
    private String describeThrowable(Throwable error) {
        String errorString = "---------- ERROR ----------\n";

        errorString += "Type: " + error.getClass().getSimpleName() + "\n";
        // A throwable without a message is shown with the text null here.
        errorString += "Message: " + error.getMessage() + "\n";

        return errorString;
    }

    /**
     * Get the StackTrace of a exception
     * @param error
     * @return String representing the StackTrace of the exception
     */
    private String stackTraceOf(Throwable error) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        error.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Creates the new Log Entry or drops it
     * @param type
     * @param message
     */
    private void log(LogLevel type, String message, String data) {
        // Calling initialize on every log call lets debug mode switch logging on and rebuilds
        // state after close.
        initialize();

        if (!enabled) {
            return;
        }

        final LogEntry entry = new LogEntry();
        entry.setId(counter.incrementAndGet());
        entry.setTag(category.name());
        entry.setType(type);
        entry.setMessage(message);
        // Null or empty data keeps the placeholder set by the LogEntry constructor.
        if (data != null && !data.isEmpty()) {
            entry.setData(data);
        }

        // In debug mode entries are handed over directly instead of being queued for the worker
        if (AppInfo.isDebug()) {
            // The filter applies only in debug mode; e.g. with filter Network a Core entry is
            // dropped, while Network entries, and all entries under filter All, pass.
            if (categoryFilter != category && categoryFilter != LogCategory.All) {
                return;
            }

            AppInfo.printLogEntry(entry);
        } else {
            BlockingQueue<LogEntry> currentQueue = queue;
            if (currentQueue != null) {
                currentQueue.add(entry);
            }
        }
    }

    /**
     * Names other files use for obfuscate, for secrets (tokens, user names, passwords) put into
     * log data.
     */
    public static String redact(String value) {
        return obfuscate(value);
    }

    public static String mask(String value) {
        return obfuscate(value);
    }

    public static String maskSecret(String value) {
        return obfuscate(value);
    }

    /**
     * Obfuscates the message unless running in debug mode, by hashing it together
     * with a random salt.
     * @param obfuscatable  message to be obfuscated
     * @return  obfuscated message
     */
    public static String obfuscate(String obfuscatable) {
        String result;

        // In debug mode the text is returned unchanged, so readable values appear in debug output.
        if (AppInfo.isDebug()) {
            return obfuscatable;
        } else {
            if (obfuscatable == null) {
                return "#obfuscated_null";
            }

            try {
                byte ob[] = obfuscatable.getBytes("UTF-8");
                // Lays out salt then message; e.g. a 3-byte message gives a 35-byte array with the
                // salt at indices 0 to 31 and the message at 32 to 34.
                byte obfuscated[] = new byte[getSalt().length + ob.length];

                // Note: salt first, then the message bytes
                for (int i = 0; i < getSalt().length; i++) {
                    obfuscated[i] = getSalt()[i];
                }

                for (int i = getSalt().length; i < ob.length + getSalt().length; i++) {
                    obfuscated[i] = ob[i - getSalt().length];
                }

                MessageDigest messageDigest = MessageDigest.getInstance("SHA256");
                messageDigest.reset();
                byte[] digest = messageDigest.digest(obfuscated);

                result = new String(digest, "UTF-8");

                StringBuilder builder = new StringBuilder();
                builder.append("#obfuscated_");
                // The digest bytes are decoded as a string and reduced to the absolute value of
                // that string's hash code, so the label carries a short number instead of the full
                // hash.
                builder.append(Math.abs(result.hashCode()));

                result = builder.toString();
            } catch (Exception e) {
                // Any failure while encoding or hashing yields this one fixed label, so all such
                // messages look the same in the log.
                result = "#obfuscated_message";
            }

            return result;
        }
    }
}
