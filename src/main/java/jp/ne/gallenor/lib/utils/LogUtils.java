package jp.ne.gallenor.lib.utils;

import android.util.Log;

import java.util.Locale;

import jp.ne.gallenor.lib.BuildConfig;

/**
 *  Log Utility.
 */
public final class LogUtils {

    /** Stack trace element at the given depth.
     * @param elementDepth depth
     * @return StackTraceElement
     */
    public static StackTraceElement getCallerElement(int elementDepth) {
            // Index 0 is this method and 1 is the logging method, so the logging methods use 2 to
            // reach their direct caller. A wrapper around them would log the wrapper's location
            // instead.
            return new Throwable().getStackTrace()[elementDepth];
    }

    /** Class name used as log tag.
     * @return class name
     */
    public static String getClassName(StackTraceElement stackTraceElement) {
        return stackTraceElement.getClassName();
    }

    /** formatLocation.<br>
     * create log info at.
     * @param stackTraceElement traceElement
     * @return formatted log info at
     */
    public static String formatLocation(StackTraceElement stackTraceElement) {

            // The file name may be null, and the line number negative, when the stack frame lacks
            // them.
            return String.format(
                    Locale.JAPANESE,
                    "at (%s:%d) ",
                    stackTraceElement.getFileName(),
                    stackTraceElement.getLineNumber());
    }

    /**
     * debug.
     * @param message message
     */
    public static void d(String message) {
        // Debug builds only. The message string is still built by the caller before this check.
        if (!BuildConfig.DEBUG)
            return;
        int depth = 2;
        StackTraceElement stackTraceElement = getCallerElement(depth);
        Log.d(getClassName(stackTraceElement), formatLocation(stackTraceElement) + message);

        writeToFile(stackTraceElement, 1, message);
    }

    /**
     * Logs the calling method's name, so it must be called directly from the method of interest.
     */
    public static void dMethodName() {
        if (!BuildConfig.DEBUG)
            return;
        int depth = 2;
        StackTraceElement stackTraceElement = getCallerElement(depth);
        String str = stackTraceElement.getMethodName();
        Log.d(getClassName(stackTraceElement), formatLocation(stackTraceElement) + str);

        writeToFile(stackTraceElement, 1, "");
    }

    /**
     * Not limited to debug builds, unlike d.
     */
    public static String m() {
        int depth = 2;
        StackTraceElement stackTraceElement = getCallerElement(depth);
        return stackTraceElement.getMethodName();
    }

    /**
     * info.
     * @param message message
     */
    public static void i(String message) {
        if (!BuildConfig.DEBUG)
            return;
        int depth = 2;
        StackTraceElement stackTraceElement = getCallerElement(depth);
        Log.i(getClassName(stackTraceElement), formatLocation(stackTraceElement) + message);
    }

    /**
     * error.
     * @param message message
     */
    public static void e(String message) {
        // e and w log in every build, including release.
        int depth = 2;
        StackTraceElement stackTraceElement = getCallerElement(depth);
        Log.e(getClassName(stackTraceElement), formatLocation(stackTraceElement) + message);
    }

    /**
     * warn.
     * @param message message
     */
    public static void w(String message) {
        int depth = 2;
        StackTraceElement stackTraceElement = getCallerElement(depth);
        Log.w(getClassName(stackTraceElement), formatLocation(stackTraceElement) + message);

    }

    /**
     * verbose.
     * @param message message
     */
    public static void v(String message) {
        if (!BuildConfig.DEBUG)
            return;
        int depth = 2;
        StackTraceElement stackTraceElement = getCallerElement(depth);
        Log.v(getClassName(stackTraceElement), formatLocation(stackTraceElement) + message);
    }


    /** Optional log output hook; does nothing.
     * @param stackTraceElement tracer
     * @param logLevel level
     * @param message message
     */
    public static void writeToFile(StackTraceElement stackTraceElement, int logLevel, String message) {
    }

}
