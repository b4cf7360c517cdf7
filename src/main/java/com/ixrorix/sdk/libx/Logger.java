/*
 * Writes logcat entries whose tag is AF_SDK plus the calling class and method, found by walking
 * the stack. The info, error, debug and warn pairs drop their output when the shared volatile
 * debug flag is off. That flag starts true. The track pair logs at INFO whatever the flag is.
 * Every path ends in println, which writes "null" for a null message and splits long messages into
 * numbered parts sized to fit a logcat entry beside the tag.
 */
package com.ixrorix.sdk.libx;

import android.util.Log;

public class Logger {

    private static final String PREFIX = "AF_SDK";
    private static final String LOGGER_CLASS_NAME = Logger.class.getName();
    /**
     * Upper bound for tag plus message in one entry; maxMessageLength derives the split size from
     * it.
     */
    private static final int LOGCAT_ENTRY_MAX = 4000;

    /**
     * volatile so a change made by setDebugMode on one thread is seen by logging calls on others;
     * it starts true, so output is on until someone turns it off.
     */
    private static volatile boolean sDebugMode = true;

    private Logger() {
    }

    public static void setDebugMode(boolean enabled) {
        sDebugMode = enabled;
    }

    public static boolean isDebugMode() { return sDebugMode; }

    public static void info(String message) {
        if (!shouldLogInDebugMode()) return;
        println(Log.INFO, buildCallerTag(null), message);
    }

    public static void info(String tag,String message) {
        if (!shouldLogInDebugMode()) return;
        println(Log.INFO, buildCallerTag(tag), message);
    }


    public static void error(String message) {
        if (!shouldLogInDebugMode()) return;
        println(Log.ERROR, buildCallerTag(null), message);
    }

    public static void error(String tag,String message) {
        if (!shouldLogInDebugMode()) return;
        println(Log.ERROR, buildCallerTag(tag), message);
    }

    public static void debug(String message) {
        if (!shouldLogInDebugMode()) return;
        println(Log.DEBUG, buildCallerTag(null), message);
    }

    public static void debug(String tag,String message) {
        if (!shouldLogInDebugMode()) return;
        println(Log.DEBUG, buildCallerTag(tag), message);
    }


    public static void warn(String message) {
        if (!shouldLogInDebugMode()) return;
        println(Log.WARN, buildCallerTag(null), message);
    }

    public static void warn(String tag,String message) {
        if (!shouldLogInDebugMode()) return;
        println(Log.WARN, buildCallerTag(tag), message);
    }

    /**
     * Ignores the debug flag, and the tag holds the feature alone with no caller, so a null
     * feature gives just "AF_SDK:".
     */
    public static void track(String feature, String message) {
        println(Log.INFO, PREFIX + ":" + (feature == null ? "" : feature), message);
    }

    /**
     * Also ignores the debug flag, but tags with the caller found on the stack instead of a
     * feature.
     */
    public static void track(String message) {
        println(Log.INFO, PREFIX + ":" + getClassAndMethod(), message);
    }

    private static boolean shouldLogInDebugMode() {
        return sDebugMode;
    }

    /**
     * Gives AF_SDK:Class#method and adds :feature only for a non-empty feature, so a feature of
     * "pay" gives AF_SDK:com.x.Foo#bar:pay.
     */
    private static String buildCallerTag(String feature) {
        String caller = getClassAndMethod();
        if (feature == null || feature.isEmpty()) {
            return PREFIX + ":" + caller;
        }
        return PREFIX + ":" + caller + ":" + feature;
    }

    private static void println(int priority, String tag, String message) {
        if (message == null) {
            Log.println(priority, tag, "null");
            return;
        }

        int maxLength = maxMessageLength(tag);
        if (message.length() <= maxLength) {
            Log.println(priority, tag, message);
            return;
        }

        // Ceiling division: a 7900-character message with a 3944 limit gives (7900 + 3943) / 3944
        // = 3 parts, of 3944, 3944 and 12 characters.
        int chunkCount = (message.length() + maxLength - 1) / maxLength;
        int partIndex = 1;
        for (int offset = 0; offset < message.length(); offset += maxLength) {
            int end = Math.min(offset + maxLength, message.length());
            // Each part is prefixed "[n/total] " so the pieces can be put back in order when
            // reading the log.
            Log.println(priority, tag, "[" + partIndex + "/" + chunkCount + "] " + message.substring(offset, end));
            partIndex++;
        }
    }

    private static int maxMessageLength(String tag) {
        int tagLength = tag == null ? 0 : tag.length();
        // Leaves room for the tag and 16 more characters under the entry limit, but never goes
        // below 500; a 40-character tag gives 4000 - 40 - 16 = 3944.
        return Math.max(500, LOGCAT_ENTRY_MAX - tagLength - 16);
    }

    private static String getClassAndMethod() {
        // Index 0 is this method itself. The loop then skips every Logger frame and every
        // java.lang and dalvik frame, so the first frame left is the code that called the public
        // logging method.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        for (int i = 1; i < stackTrace.length; i++) {
            StackTraceElement stackTraceElement = stackTrace[i];
            String className = stackTraceElement.getClassName();
            if (LOGGER_CLASS_NAME.equals(className) || className.startsWith("java.lang.") || className.startsWith("dalvik.")) {
                continue;
            }
            return className + "#" + stackTraceElement.getMethodName();
        }
        // Returned when every frame was skipped.
        return "#";
    }
}
