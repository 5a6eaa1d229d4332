/*
 * Writes messages to Android's log under the tag TSLog, and each Logger method drops its message
 * when the shared logLevel is below that method's threshold. The static helpers only build
 * decorated strings and log nothing themselves.
 */
package com.dorbefen.locationmanager.logger;

import android.util.Log;

/**
 * The library's log: Android's log, filtered by level (0 off, 1 error, 2 warn, 3 info, 4 debug,
 * 5 verbose), and the helpers that draw a boxed block of lines.
 */
public class TSLog {
    private static final String TAG = "TSLog";
    private static final String RULE = "════════════════════════════════════════════════════════════";

    public static final Logger logger = new Logger();

    /**
     * Starts at 5, so every level logs; setLogLevel(2) keeps only error and warn.
     */
    private static int logLevel = 5;
    private static int maxHistory = 3;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setMaxHistory(int days) {
        maxHistory = days;
    }

    public static String header(String title) {
        // header("X") yields a line break, a top rule, the row with X and a divider rule, to be
        // followed by boxRow lines.
        return "\n╔" + RULE + "\n║ " + title + "\n╠" + RULE + "\n";
    }

    public static String boxRow(String text) {
        return "╟─ " + text + "\n";
    }

    public static String error(String message) {
        return "‼️ " + message;
    }

    public static String warn(String message) {
        return "⚠️ " + message;
    }

    public static class Logger {
        public void error(String message) {
            error(message, null);
        }

        public void error(String message, Throwable t) {
            // Threshold 1: logged at every level except 0.
            if (logLevel >= 1) Log.e(TAG, message, t);
        }

        public void warn(String message) {
            if (logLevel >= 2) Log.w(TAG, message);
        }

        public void info(String message) {
            if (logLevel >= 3) Log.i(TAG, message);
        }

        public void debug(String message) {
            debug(message, null);
        }

        public void debug(String message, Throwable t) {
            if (logLevel >= 4) Log.d(TAG, message, t);
        }
    }
}
