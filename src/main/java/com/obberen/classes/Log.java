package com.obberen.classes;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helper that writes errors to logcat and appends them to one text file per process start.
 * i() and w() are no-ops.
 */
public class Log {
    // used for logging to Android logCat
    private static final String TAG = "TheGreenBees";

    /**
     * Built once when the class loads, so every write during this process goes to the same file. A
     * later process start gets a new file.
     */
    private static final String LOG_FILE_NAME = "TGB_log_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".txt";
    /**
     * Must be set before the first error is logged. If it is null, File treats the name as a
     * relative path, and the failed write is only reported to logcat.
     */
    public static String LOG_FILE_DIR;

    /**
     * Sends an error log message and logs the exception, forcing all further logs to be saved to a file.
     *
     * @param msg     The message you would like logged.
     * @param t To be logged
     */
    public static void eForceLog(String msg, Throwable t) {
        // Nothing here clears this global flag, so it stays on for all later logging.
        Consts.C_SAVE_LOGS_TO_FILE = true;
        e(msg, t);
    }

    /**
     * Sends an error log message and logs the exception.
     *
     * @param msg     The message you would like logged.
     * @param t To be logged
     */
    public static void e(String msg, Throwable t) {
        // exceptions will be always logged
        if (t == null) {
            android.util.Log.e(TAG, buildMessage(msg, "empty exception"));

            // A null throwable is still written, with a placeholder text, so no error call is ever
            // dropped.
            writeLogToFile("E", msg, "empty exception");
        }
        else {
            String sDetailedText = t.getClass().getSimpleName() + ": " + t.getMessage();
            android.util.Log.e(TAG, buildMessage(msg, sDetailedText));
            // Each exception produces two file lines under the same msg: this one-line summary,
            // then the full stack trace.
            writeLogToFile("E", msg, sDetailedText);

            // save full stack trace also
            t.printStackTrace();
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            writeLogToFile("E", msg, sw.toString());
        }
    }

    /**
     * INFO log messages are not logged.
     */
    public static void i(String msg, String sDetailedText) {
    }

    /**
     * WARN log messages are not logged.
     */
    public static void w(String msg, String sDetailedText) {
    }

    /**
     * Send an ERROR log message
     *
     * @param msg The message you would like logged.
     */
    public static void e(String msg, String sDetailedText) {
        android.util.Log.e(TAG, buildMessage(msg, sDetailedText));
        writeLogToFile("E", msg, sDetailedText);
    }

    /**
     * Building Message
     *
     * @param msg The message you would like logged.
     */
    private static String buildMessage (String msg, String sDetailedText) {
        StringBuilder sb = new StringBuilder();
        sb.append("<");
        sb.append(TAG);
        sb.append("> ");
        sb.append(msg);
        sb.append(" / ");
        sb.append(sDetailedText);
        return sb.toString();
    }

    /**
     * writes log data to a file in LOG_FILE_DIR
     */
    private synchronized static void writeLogToFile(String logType, String msg, String sDetailedText) {
        // Only "E" passes here while the flag is off. Because i() and w() write nothing, every
        // call that reaches this point currently passes "E".
        if ((!logType.equalsIgnoreCase("E")) && (!Consts.C_SAVE_LOGS_TO_FILE)) return; // save only errors to a file, unless saving all logs is enabled

        File file = new File(LOG_FILE_DIR, LOG_FILE_NAME);
        String sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        // Opens in append mode and closes after every line. The method is synchronized, so lines
        // from different threads do not interleave.
        try(FileWriter writer = new FileWriter(file, true)) {
            writer.write(sDate + " [" + logType + "] " + msg + " / " + sDetailedText + "\n");

        } catch (Exception e) {
            // Uses android.util.Log directly rather than e(), so a failing write cannot recurse
            // into another file write.
            android.util.Log.e("Log", buildMessage(msg, e.getClass().getSimpleName() + ": " + e.getMessage()));
        }
    }

    /**
     * if longDuration = true -> Toast.LENGTH_LONG will be used; otherwise -> Toast.LENGTH_SHORT will be used
     */
    public static void makeToast(Context context, int iMsgId, boolean longDuration) {
        String text = context.getString(iMsgId);
        makeToast(context, text, longDuration);
    }

    /**
     * longDuration true gives Toast.LENGTH_LONG; false gives Toast.LENGTH_SHORT.
     */
    public static void makeToast(Context context, String msg, boolean longDuration) {
        int duration = Toast.LENGTH_LONG;
        if (!longDuration) duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(context, msg, duration);
        toast.show();
    }

    /**
     * error toasts are always shown with Toast.LENGTH_LONG
     */
    public static void makeToastError(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.show();
    }
}
