/*
 * Writes SDK messages to the Android log under the tag "Joyple", gated by one process-wide level.
 * SetLogLevel changes that level; every level method checks isEnabled and formats with format,
 * while eWithForce bypasses both.
 */
package com.galvano.platform.common.log;

import android.content.Context;
import android.util.Log;

/**
 * Writes to android.util.Log under one tag. Messages are format strings with arguments, formatted
 * only when arguments are given. Only LogLevel.DEBUG writes; eWithForce writes at any level.
 */
public class JoypleLogger {

    private static final String TAG = "Joyple";

    /**
     * Starts at RELEASE, so nothing but eWithForce is written until the level is set to DEBUG;
     * volatile makes a change visible to every logging thread.
     */
    private static volatile LogLevel sLogLevel = LogLevel.RELEASE;

    public static void SetLogLevel(Context context, LogLevel level) {
        sLogLevel = level;
    }

    public static LogLevel getLogLevel() {
        return sLogLevel;
    }

    public static void v(String format, Object... args) {
        if (isEnabled()) {
            Log.v(TAG, format(format, args));
        }
    }

    public static void d(String format, Object... args) {
        if (isEnabled()) {
            Log.d(TAG, format(format, args));
        }
    }

    public static void i(String format, Object... args) {
        if (isEnabled()) {
            Log.i(TAG, format(format, args));
        }
    }

    public static void w(String format, Object... args) {
        if (isEnabled()) {
            Log.w(TAG, format(format, args));
        }
    }

    public static void e(String format, Object... args) {
        if (isEnabled()) {
            Log.e(TAG, format(format, args));
        }
    }

    public static void e(Throwable throwable, String format, Object... args) {
        if (isEnabled()) {
            Log.e(TAG, format(format, args), throwable);
        }
    }

    public static void eWithForce(String message) {
        // No level check and no formatting: the message is written as is.
        Log.e(TAG, message);
    }

    private static boolean isEnabled() {
        // Compares ordinals: DEBUG is 0, so 0 <= 0 passes; RELEASE is 1 and fails.
        return sLogLevel.ordinal() <= LogLevel.DEBUG.ordinal();
    }

    private static String format(String format, Object... args) {
        // With no arguments the text is not formatted, so "100%" prints as is instead of making
        // String.format throw.
        if (args == null || args.length == 0) {
            return String.valueOf(format);
        }
        return String.format(format, args);
    }
}
