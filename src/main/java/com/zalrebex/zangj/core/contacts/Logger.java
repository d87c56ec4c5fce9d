/*
 * Every public method forwards to the synchronized write with a fixed priority and an optional
 * Throwable, so the many names differ only in the priority they log at. write prints to Logcat
 * first, then reopens the file and appends one formatted line. A failure while writing the file is
 * swallowed, so logging never throws to the caller.
 */
package com.zalrebex.zangj.core.contacts;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: each line goes to android.util.Log and is appended to the log file that the
 * settings screen sends (getLogFilePath()). Needs no Context, so it works before the application's
 * onCreate.
 */
public class Logger {

    private static final String LOG_FILE_NAME = "zangi_log.txt";

    /**
     * The path is rebuilt from the java.io.tmpdir system property on each call, so the writer and
     * the reader of the file get the same path.
     */
    public static String getLogFilePath() {
        return new File(System.getProperty("java.io.tmpdir"), LOG_FILE_NAME).getAbsolutePath();
    }

    /**
     * synchronized keeps lines from different threads from interleaving in the file.
     */
    private static synchronized void write(int priority, String tag, String msg, Throwable tr) {
        // With a Throwable, the stack trace follows the message on new lines; a null msg becomes
        // the text null either way.
        String text = tr == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(tr);
        Log.println(priority, tag, text);
        try (FileWriter out = new FileWriter(getLogFilePath(), true)) {
            // The letter is the priority less Log.VERBOSE: WARN (5) minus VERBOSE (2) gives index
            // 3, W. Locale.US keeps the timestamp digits ASCII.
            out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + ' ' + "VDIWE".charAt(priority - Log.VERBOSE) + '/' + tag + ": " + text + '\n');
        } catch (IOException | RuntimeException ignored) {
            // the file log is a copy; the line has reached Log already
        }
    }

    public static void verbose(String tag, String msg) { write(Log.VERBOSE, tag, msg, null); }

    /**
     * d, b, debug and log all write at DEBUG.
     */
    public static void d(String tag, String msg) { write(Log.DEBUG, tag, msg, null); }

    public static void b(String tag, String msg) { write(Log.DEBUG, tag, msg, null); }

    public static void debug(String tag, String msg) { write(Log.DEBUG, tag, msg, null); }

    public static void log(String tag, String msg) { write(Log.DEBUG, tag, msg, null); }

    public static void i(String tag, String msg) { write(Log.INFO, tag, msg, null); }

    public static void i(String tag, String msg, Throwable tr) { write(Log.INFO, tag, msg, tr); }

    public static void info(String tag, String msg) { write(Log.INFO, tag, msg, null); }

    public static void info(String tag, String msg, Throwable tr) { write(Log.INFO, tag, msg, tr); }

    public static void warn(String tag, String msg) { write(Log.WARN, tag, msg, null); }

    public static void warning(String tag, String msg) { write(Log.WARN, tag, msg, null); }

    public static void warning(String tag, String msg, Throwable tr) { write(Log.WARN, tag, msg, tr); }

    public static void e(String tag, String msg) { write(Log.ERROR, tag, msg, null); }

    public static void e(String tag, String msg, Throwable tr) { write(Log.ERROR, tag, msg, tr); }

    public static void error(String tag, String msg) { write(Log.ERROR, tag, msg, null); }

    public static void error(String tag, String msg, Throwable tr) { write(Log.ERROR, tag, msg, tr); }

    public static void logError(String tag, String msg) { write(Log.ERROR, tag, msg, null); }

    public static void exception(String tag, String msg, Throwable tr) { write(Log.ERROR, tag, msg, tr); }

    public static void logException(String tag, String msg, Throwable tr) { write(Log.ERROR, tag, msg, tr); }
}
