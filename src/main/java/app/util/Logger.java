/*
 * Thin wrappers over android.util.Log that take the tag from the class passed in. d, debug and log
 * all write at debug level, while warn and logWarning both write at warning level.
 */
package app.util;

import android.util.Log;

/**
 * Log lines tagged with the calling class's simple name.
 */
public class Logger {

    private static String tag(Class<?> source) {
        // Uses the simple name, so classes with the same name in different packages share one tag.
        return source.getSimpleName();
    }

    public static void d(Class<?> source, String message) {
        Log.d(tag(source), message);
    }

    public static void debug(Class<?> source, String message) {
        Log.d(tag(source), message);
    }

    public static void log(Class<?> source, String message) {
        Log.d(tag(source), message);
    }

    public static void info(Class<?> source, String message) {
        Log.i(tag(source), message);
    }

    public static void warn(Class<?> source, String message) {
        Log.w(tag(source), message);
    }

    public static void logWarning(Class<?> source, String message) {
        Log.w(tag(source), message);
    }

    public static void logError(Class<?> source, String message) {
        Log.e(tag(source), message);
    }
}
