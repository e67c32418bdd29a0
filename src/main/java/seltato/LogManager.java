package seltato;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Owns the log file and a single writer thread that drains a queue of records. Callers only
 * enqueue. Writing, rolling and closing happen on the writer thread; only the first open runs in
 * the constructor.
 */
public class LogManager implements Runnable {
    private LinkedList<LogRecord> queue = new LinkedList<LogRecord>();

    /**
     * Whether messages are written to the log file. Defaults to <code>false</code>.
     */
    private boolean enabled = false;

    /**
     * The logfile name. Defaults to <code>log.txt</code>.
     */
    private String fileName = new String("log.txt");

    /**
     * The directory of the log file.
     */
    private File directory = null;

    /**
     * The configured date-dependency of the logfile.
     */
    private boolean rollDaily = false;

    /**
     * The logfile name is full date-dependent.
     */
    private boolean useFullDate = false;

    /**
     * Indicator to gzip the soon-to-be-closed file.
     */
    private boolean zipOnRoll = false;

    /**
     * This is the date the logging was last rolled over.
     */
    private Date lastRollDate = new Date();

    /**
     * Indicator to stop the thread when all work has been done.
     */
    private volatile boolean stopped = false;

    /**
     * The current log file handle.
     */
    private File currentFile;

    /**
     * The actual log file.
     */
    private OutputStream stream = null;

    private final String lineSeparator = TextUtil.lineSeparator();

    /**
     * Header lines written when the log file is reopened.
     */
    private HashMap<String, String> headers = new HashMap<String, String>();

    /**
     * This is an <code>UTF-8-encoded {@link java.io.PrintWriter}</code>
     * for the console.
     */
    private PrintWriter console = null;

    /**
     * Creates a new <code>LogManager</code> which uses the passed
     * configuration and the work directory, and starts its writer thread.
     *
     * @param config  the configuration to use, or <code>null</code>.
     * @param workdir the working directory to use.
     */
    public LogManager(ReaderSettings config, File workdir) {
        try {
            console = new PrintWriter(new OutputStreamWriter(System.out, "UTF-8"), true);
        } catch (UnsupportedEncodingException ex) {
            console = new PrintWriter(new OutputStreamWriter(System.out), true);
        }
        this.directory = workdir;
        // Must run before openLogFile, since it sets enabled, fileName, directory and the rolling
        // flags. With a null config the defaults keep file logging off.
        this.applyConfig(config);
        if (enabled) {
            this.openLogFile();
        } // end of if ()
        // Create the thread inside of this constructor.
        Thread thread = new Thread(this);
        thread.setName("LogMgr-" + ThreadNameUtil.threadName(thread)
                + ">" + ThreadNameUtil.currentThreadName());
        // As a daemon the writer does not keep the JVM alive, so records still queued when the JVM
        // exits are not written.
        thread.setDaemon(true);
        // Started last, so every field set above is visible to the writer thread.
        thread.start();
    }

    /**
     * Applies some self-configuration depending on the passed
     * <code>ReaderSettings</code> instance.
     *
     * @param cfg the <code>ReaderSettings</code> to use, or <code>null</code>.
     */
    private final void applyConfig(ReaderSettings cfg) {
        if (null != cfg) {
            enabled = cfg.isLogFileActive();
            fileName = cfg.getLogFileName();
            String loc = cfg.getLogDir();
            if (null != loc) {
                directory = new File(loc);
            }
            rollDaily = cfg.isLogFileNameAlter();
            useFullDate = cfg.isLogFileNameDate();
            zipOnRoll = cfg.isLogGzip();
            // Log the initialization in any case.
            LogRecord logline = new ObjectRevision();
            logline.setLevel(60);
            logline.setThreadName(Thread.currentThread().getName());
            logline.setTime(new Date());
            logline.setMessage((enabled ? "L" : "Do not l") + "og messages "
                    + "to '" + directory + "' "
                    + "with level " + cfg.getLogMaxType(20) + " "
                    + "according to " + cfg.getClass().getName() + "");
            console.println(Logger.format(logline));
            enqueue(logline);
        } // eof if ()
    }


    /**
     * Opens the log file. Called at start-up and when the day changes.
     * <br>
     * Stale files are deleted before opening. A reopened stream is marked
     * as continued and gets the header lines.
     */
    private final void openLogFile() {
        // closeStream never clears stream, so this is false only for the first open and true after
        // every roll.
        boolean alreadyOpened = this.stream != null;
        if (this.rollDaily) {
            // Use a date-dependent file name.
            this.currentFile = dateFileName();
            // Set before the markers below are written, so the rotateIfNeeded call inside
            // writeRecord sees the same day and does not reopen recursively.
            this.lastRollDate = new Date();
        } else {
            this.currentFile = new File(directory, fileName);
        } // end of if ()
        // Clear yesterday's logs. Or any prehistoric stuff.
        this.deleteStaleFile(this.currentFile);
        try {
            // The append flag is the inverse of alreadyOpened: the first open continues today's
            // file, and a reopen after a roll truncates.
            this.stream =
                    new FileOutputStream(this.currentFile.getAbsolutePath(),
                            alreadyOpened == false);
            if (stream == null) {
                throw new IOException("problems opening logfile " + this.currentFile.getAbsolutePath());
            } // end of if ()
            if (alreadyOpened) {
                byte[] line = null;
                try {
                    line =
                            (seltato.Logger.formatDate(new Date()) +
                                    " continued..." +
                                    this.lineSeparator).getBytes("UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    line =
                            (seltato.Logger.formatDate(new Date()) +
                                    " continued..." +
                                    this.lineSeparator).getBytes();
                }
                this.stream.write(line);
                // Put a little more information right now.
                if (null != this.headers) {
                    String license = "secPKILicence";
                    // HashMap order is unspecified, so header lines come out in arbitrary order.
                    // Only the licence header is held back and written last, under its key as
                    // stored.
                    for (String name : this.headers.keySet()) {
                        if (!name.equalsIgnoreCase(license)) {
                            String value = this.headers.get(name);
                            byte[] xline = null;
                            try {
                                xline = (seltato.Logger.formatDate(new Date()) + value
                                        + this.lineSeparator).getBytes("UTF-8");
                            } catch (UnsupportedEncodingException ex) {
                                xline = (seltato.Logger.formatDate(new Date()) + value
                                        + this.lineSeparator).getBytes();
                            }
                            this.stream.write(xline);
                        } else {
                            // Only retrieve the license key for later.
                            license = name;
                        }
                    }
                    String value = this.headers.get(license);
                    byte[] xline = null;
                    try {
                        xline = (seltato.Logger.formatDate(new Date()) + value
                                + this.lineSeparator).getBytes("UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        xline = (seltato.Logger.formatDate(new Date()) + value
                                + this.lineSeparator).getBytes();
                    }
                    this.stream.write(xline);
                }
            }
            System.out.println("open logfile " + this.currentFile.getAbsolutePath());
        } catch (IOException ex) {
            // Disable this manager. Can't do anything about that!
            enabled = false;
            System.err.println("Problems opening logfile "
                    + this.currentFile.getAbsolutePath() + ": " + ex.getMessage());
            return;
        }
        // The start banner marks only the first open, while the Java version line is repeated at
        // the top of every rolled file.
        if (!alreadyOpened) {
            this.writeRecord(startMarker());
        }
        this.writeRecord(versionMarker());
    }


    /**
     * Returns the record marking the start of logging.
     */
    private static LogRecord startMarker() {
        LogRecord record = new ObjectRevision();
        record.reset();
        record.setThreadName(Thread.currentThread().getName());
        record.setMessage("**************** START LOGGING ****************");
        record.setLevel(20);
        record.setTime(new Date());
        return record;
    }

    /**
     * Returns the record reporting the Java version.
     */
    private static LogRecord versionMarker() {
        LogRecord record = new ObjectRevision();
        record.reset();
        record.setThreadName(Thread.currentThread().getName());
        record.setMessage("Java version is " + System.getProperty("java.version"));
        record.setLevel(20);
        record.setTime(new Date());
        return record;
    }


    /**
     * Deletes the specified file if it was last modified on another day.
     *
     * @param file the file to erase.
     */
    protected void deleteStaleFile(File file) {
        // Days are compared by year, month and day of month of the file's modification time, in
        // the default time zone.
        if (file.exists()) {
            // Ensure that we are still in the same day.
            Calendar today = Calendar.getInstance();
            today.setTime(new Date());
            Calendar last = Calendar.getInstance();
            last.setTime(new Date(file.lastModified()));
            boolean annoDomini =
                    today.get(Calendar.YEAR) == last.get(Calendar.YEAR)
                            && today.get(Calendar.MONTH) == last.get(Calendar.MONTH)
                            && today.get(Calendar.DAY_OF_MONTH) == last.get(Calendar.DAY_OF_MONTH);
            if (!annoDomini) {
                file.delete();
            }
        }
    } // end of deleteStaleFile()


    /**
     * Appends a record into the thread-safe queue.
     */
    protected synchronized void enqueue(LogRecord rec) {
        // Called from any thread. notify is enough because the writer thread is the only one
        // waiting on this monitor.
        queue.addLast(rec);
        // Wake up the waiting writer thread.
        notify();
    } // end of enqueue()


    /**
     * Takes a record from the queue. Waits for the queue if necessary.
     * Returns <code>null</code> once stopped and the queue is empty.
     */
    private final synchronized ObjectRevision dequeue() {
        // This loops instead of waiting once, so a spurious wakeup or an interrupt just waits
        // again. It returns null only when stopped and nothing is left, so stop() lets queued
        // records drain first.
        while (queue.isEmpty()) {
            if (stopped) {
                return null;
            } // end of if ()
            try {
                wait();
            } catch (InterruptedException e) {
                System.out.println("InterruptedException by wait() in removefirst of LogMgr");
            } // end of catch
        } // end of while ()
        // Every queued record must be an ObjectRevision, or this cast throws on the writer thread.
        return (ObjectRevision) queue.removeFirst();
    } // end of dequeue ()

    /**
     * Writes a record to the log file, rolling the file over first if needed.
     */
    private final void writeRecord(LogRecord record) {
        // The roll is checked per record before formatting, so each record lands in the file for
        // the current day.
        this.rotateIfNeeded();
        byte[] logline;
        try {
            logline =
                    (seltato.Logger.format(record) + this.lineSeparator).getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            logline =
                    (seltato.Logger.format(record) + this.lineSeparator).getBytes();
        }
        try {
            this.stream.write(logline);
            // Flushed per record, so the file stays current if the process dies.
            this.stream.flush();
        } catch (IOException ex) {
            // We are already in trouble.
            System.err.println("Error writing to log file: " + ex.getMessage());
        }
    } // eof writeRecord()


    /**
     * Closes and re-opens the associated log file (if and only if we are in
     * a new day).
     */
    private final void rotateIfNeeded() {
        // Make sure to delegate only when we are in a new day.
        Calendar lastDate = Calendar.getInstance();
        lastDate.setTime(this.lastRollDate);
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(new Date());
        // Only the day of the month is compared. With no writes from one day to the same day
        // number of the next month, no roll happens.
        if (this.rollDaily
                && lastDate.get(Calendar.DAY_OF_MONTH)
                != currentDate.get(Calendar.DAY_OF_MONTH)) {
            // Captured before openLogFile replaces currentFile. The stream is closed before
            // archiving so the archiver reads a complete file, and the zipping runs off the writer
            // thread.
            File oldFile = this.currentFile;
            closeStream();
            openLogFile();
            if (zipOnRoll) {
                LogArchiver archiver = new LogArchiver(oldFile);
                archiver.start();
            }
        }
    }

    protected synchronized void stop() {
        // Set under the same monitor as the check in dequeue. notifyAll wakes a writer blocked in
        // wait.
        stopped = true;
        notifyAll();
    }

    private final void closeStream() {
        if (stream != null) {
            try {
                stream.flush();
                stream.close();
            } catch (IOException ex) {
                System.err.println("Error closing the log file: " + ex.getMessage());
            }
        } // eof if ()
    } // eof closeStream()

    /**
     * Returns the date-dependent log file.
     */
    private final File dateFileName() {
        // With useFullDate the counter is the eight-digit yyyyMMdd value. Otherwise it is only the
        // day of the month, 1 to 31, so names repeat every month.
        String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
        int counter = 0;
        if (useFullDate) {
            counter = new Integer(date).intValue();
        } else {
            // Only the day of the month.
            counter = (new Integer(date.substring(6))).intValue();
        } // eof if ()

        return fileFor(counter);
    } // eof dateFileName()


    protected File fileFor(int n) {
        return new File(directory, nameFor(n));
    }

    /**
     * Inserts the number before the last dot, zero-padded to two digits. With 7, "log.txt" gives
     * "log07.txt", "app.log.txt" gives "app.log07.txt", and "log" gives "log07".
     */
    protected String nameFor(int n) {
        if (this.fileName == null) {
            throw new NullPointerException("log filename is null");
        } // end of if ()
        String s = Integer.toString(n);
        if (s.length() < 2) {
            s = "0" + s;
        } // end of if ()
        String logfile = new String(this.fileName);
        int i = logfile.lastIndexOf(".");
        String suffix = logfile.substring(i + 1);
        String realogfile;
        if (i == -1) {
            // No suffix. Just append the number.
            realogfile = logfile + s;
        } else {
            // Put the number between prefix and suffix.
            realogfile = logfile.substring(0, i) + s + "." + suffix;
        } // end of else
        return realogfile;
    } // end of nameFor()

    protected boolean isOwnThread(ObjectRevision record) {
        // Compares thread names, so any other thread with the writer's name is filtered too.
        return Thread.currentThread().getName().equals(record.getThreadName());
    }

    @Override
    public void run() {
        ObjectRevision logRecord;
        while (true) {
            logRecord = dequeue();
            if (logRecord == null) {
                closeStream();
                System.out.println("Logging stopped");
                return;
            } // end of if ()
            // Avoid logging our own activities, especially
            // not the writing to or closing this file.
            if (!isOwnThread(logRecord) && enabled) {
                writeRecord(logRecord);
            } // end of if ()
        } // end of while ()
    } // eof run()


}
