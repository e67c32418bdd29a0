package seltato;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles logging of messages.
 */
public class Logger {
    /**
     * An <code>UTF-8-encoded {@link java.io.PrintWriter}</code>
     * for the console.
     */
    private PrintWriter out;

    /**
     * The current log manager.
     */
    private LogManager manager = null;

    /**
     * The current maximum logged level.
     */
    private int level = 20;

    /**
     * The configuration reader, or <code>null</code>.
     */
    private ReaderSettings config = null;

    /**
     * The shared <code>Logger</code> instance.
     */
    private static volatile Logger instance = null;

    /**
     * Retrieves the shared <code>Logger</code> object, creating one if needed.
     */
    public static synchronized Logger getInstance() {
        // Holds the class lock, the same one the constructor uses, so two threads cannot both
        // create a default logger. The default has no configuration: console output up to level 20
        // and no log file.
        if (null == instance) {
            System.out.println("Automatically creating a log object.");
            instance = new Logger((ReaderSettings) null, (File) null, 20);
        }
        return instance;
    }

    /**
     * Creates a new logger together with its log manager and makes it
     * the shared instance, closing any previous one.
     *
     * @param config  the configuration to apply.
     * @param workdir the working directory to use.
     * @param level   the maximum log level used by default.
     */
    public Logger(ReaderSettings config, File workdir, int level) {
        try {
            out = new PrintWriter(new OutputStreamWriter(System.out, "UTF-8"), true);
        } catch (java.io.UnsupportedEncodingException ex) {
            out = new PrintWriter(new OutputStreamWriter(System.out), true);
        }
        this.config = config;
        applyLevel(this.config, level);
        // The manager is created before the old shared logger is closed, so two writer threads
        // exist for a moment.
        manager = new LogManager(this.config, workdir);
        // Close another running Logger, since a new one is being instantiated.
        synchronized (this.getClass()) {
            if (null != Logger.instance) {
                Logger victim = Logger.instance;
                // The instance is not yet replaced, so this notice goes through the old logger.
                // stop() lets its writer drain the notice before exiting.
                Logger.logNotice("Closing this log object, because a new log object is being started.");
                // close() clears the instance, and the assignment below then installs this logger.
                Logger.instance.close();
            }
            // The last one will win.
            Logger.instance = this;
        }
    }

    /**
     * Determines the maximum log level.
     *
     * @param cfg   the configuration to use.
     * @param level the level which is used by default.
     */
    private final void applyLevel(ReaderSettings cfg, int level) {
        // Without a configuration the field keeps 20 and the level argument is ignored. With one,
        // the argument is only the fallback handed to getLogMaxType.
        if (null != cfg) {
            this.level = cfg.getLogMaxType(level);
        }
        // else, keep the current value.
    }

    /**
     * Returns a formatted date.
     *
     * @param date the date to format.
     * @return the formatted string.
     */
    protected static String formatDate(Date date) {
        try {
            // A new formatter is made per call because SimpleDateFormat is not thread-safe, and
            // this runs both on caller threads and on the writer thread.
            SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS");
            return fmt.format(date);
        } catch (Exception ex) {
            log("SimpleDateFormat: " + ex.getMessage(), 0);
            return date.toString();
        }
    }

    /**
     * Fills the given <code>LogRecord</code>.
     *
     * @param record  the <code>LogRecord</code> to populate.
     * @param level   the level of the record to log.
     * @param message the message of the record to log.
     */
    protected void populate(LogRecord record, Integer level, String message) {
        record.reset();
        record.setThreadName(Thread.currentThread().getName());
        record.setMessage(message);
        record.setLevel(level);
        record.setTime(new Date());
    }

    /**
     * Writes a message to the log file or console if the level is included.
     *
     * @param message the message to write to the log.
     * @param type    the level which is assigned to the informational message.
     */
    public static void log(String message, int type) {
        Logger.getInstance().write(message, type);
    }

    /**
     * Logs a message which indicates an event within the normal flow of
     * processing.
     *
     * @param message the information message to publish.
     */
    public static void logInfo(String message) {
        Logger.getInstance().write(message, 20);
    }

    /**
     * Logs the specified error message. The version information
     * will be appended automatically.
     *
     * @param message the error message to publish.
     */
    public static void logError(String message) {
        // Append the version information to the message.
        String errorMessage =
                appendVersion(message);

        Logger.getInstance().write(errorMessage, 0);
    }

    /**
     * Logs the specified warning message.
     *
     * @param message the warning message to publish.
     */
    public static void logWarning(String message) {
        Logger.getInstance().write(message, 10);
    }

    /**
     * Logs the specified notice message.
     *
     * @param message the notice to publish.
     */
    public static void logNotice(String message) {
        Logger.getInstance().write(message, 20);
    }

    /**
     * Logs the specified detail message.
     *
     * @param message the detailed notice to publish.
     */
    public static void logDetail(String message) {
        Logger.getInstance().write(message, 40);
    }

    /**
     * Logs the specified fine message.
     *
     * @param message the fine notice to publish.
     */
    public static void logFine(String message) {
        Logger.getInstance().write(message, 50);
    }

    /**
     * Logs the specified finer message.
     *
     * @param message the finer notice to publish.
     */
    public static void logFiner(String message) {
        Logger.getInstance().write(message, 60);
    }

    /**
     * Appends the version information to the given string.
     *
     * @param message the origin to modify.
     * @return the extended string.
     */
    protected static String appendVersion(String message) {
        String appendix =
                " (Version " + ProductInfo.getProductName() + ")";
        return message + appendix;
    }

    /**
     * Writes a message to the log file or console if the level is included.
     *
     * @param message the message to write to the log.
     * @param type    the level which is assigned to the informational message.
     * @return the written log line, or <code>null</code>.
     */
    public String write(String message, int type) {
        String logLine = null;
        // Lower numbers are more severe: 0 error, 10 warning, 20 notice and info, 40 detail, 50
        // fine, 60 finer. A message passes when its level is at most the configured maximum.
        if (type <= level) {
            LogRecord logRecord = new ObjectRevision();
            populate(logRecord, type, message);
            logRecord.setLevel(type);
            logLine = format(logRecord);
            // Console output happens here on the caller's thread. The file write happens later on
            // the manager's thread and only if file logging is enabled.
            out.println(logLine);
            if (null != manager) {
                manager.enqueue(logRecord);
            } // end of if ()
        } // end of if ()
        return logLine;
    }

    /**
     * Formats the log record into one <code>String</code> object
     * and returns it.
     *
     * @param record the record to format.
     * @return a human-readable representation of the record.
     */
    protected static String format(LogRecord record) {
        String logLine;
        // Plain records get no level prefix. Otherwise level 0 adds "ERROR: " and level 10 adds
        // "WARNING: ", as in "<date> main: WARNING: text".
        if (record.isPlain()) {
            logLine = new String(formatDate(record.getTime()) + " " +
                    record.getThreadName() + ": ");
        } else {
            logLine = new String(formatDate(record.getTime()) + " " +
                    record.getThreadName() + ": ");
            switch (record.getLevel()) {
                case 0:
                    logLine = logLine + "ERROR: ";
                    break;
                case 10:
                    logLine = logLine + "WARNING: ";
                    break;
                default:
                    // No prefix for the other levels.
                    break;
            }
        }
        // The message is HTML-unescaped for every record, plain or not.
        logLine = logLine + TextUtil.unescapeHtml(record.getMessage());
        return logLine;
    }


    /**
     * Logs the stack trace of the throwable as an info.
     *
     * @param throwable the throwable to print.
     */
    public static void logThrowable(Throwable throwable) {
        CharArrayWriter caw = new CharArrayWriter();
        // convert the throwable stack trace to text, and print it.
        throwable.printStackTrace(new PrintWriter(caw));
        if (throwable instanceof ContextException) {
            // Logged at info level 20, not as an error, so it is filtered like any notice.
            logInfo(throwable + "\n"
                    + ((ContextException) throwable).getDetails() + "\n"
                    + caw.toString());
        } else {
            logInfo(throwable + " "
                    + caw.toString());
        }
    }


    /**
     * Logs the stack trace of the throwable as an info.
     *
     * @param throwable the throwable to print.
     * @param s         a string to log before the stack trace.
     */
    public static void logThrowable(Throwable throwable, String s) {
        CharArrayWriter caw = new CharArrayWriter();
        // convert the throwable stack trace to text, and print it.
        throwable.printStackTrace(new PrintWriter(caw));
        if (throwable instanceof ContextException) {
            logInfo(s + "\n"
                    + ((ContextException) throwable).getDetails() + "\n"
                    + caw.toString());
        } else {
            logInfo(s + " "
                    + caw.toString());
        }
    }

    public void close() {
        if (null != manager) {
            // Ask LogManager to finish.
            manager.stop();
        }
        manager = null;
        config = null;
        // Clear the shared instance.
        synchronized (this.getClass()) {
            // Later static log calls will create a new default logger through getInstance.
            instance = null;
        }
    }

    public static synchronized void shutdown() {
        if (null != instance) {
            instance.close();
        }
        instance = null;
    }
}
