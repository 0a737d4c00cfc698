package payment.lib;

import android.util.Log;

/**
 * The payment SDK's log. Debug, trace and info lines are written only while logging is enabled;
 * warnings and errors always are.
 */
public final class Logger {
    private static final String TAG = "MpSdk";
    /**
     * volatile, so setEnabled on one thread is seen by logging on others.
     */
    private static volatile boolean enabled = false;

    public static final Channel debug = new Channel();

    private Logger() {
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /** One log channel; each method takes an optional throwable. */
    public static final class Channel {
        /**
         * log and debug both write at debug level, and trace writes at verbose.
         */
        public void log(String msg) { if (enabled) Log.d(TAG, msg); }
        public void trace(String msg) { if (enabled) Log.v(TAG, msg); }
        public void debug(String msg) { if (enabled) Log.d(TAG, msg); }
        public void debug(String msg, Throwable t) { if (enabled) Log.d(TAG, msg, t); }
        public void info(String msg) { if (enabled) Log.i(TAG, msg); }
        public void warn(String msg) { Log.w(TAG, msg); }
        public void warn(String msg, Throwable t) { Log.w(TAG, msg, t); }
        public void error(String msg) { Log.e(TAG, msg); }
        public void error(String msg, Throwable t) { Log.e(TAG, msg, t); }
    }

    public static void log(String msg) { debug.log(msg); }
    /**
     * A throwable without a message is logged with the text "null".
     */
    public static void log(Throwable t) { debug.error(String.valueOf(t.getMessage()), t); }
    public static void info(String msg) { debug.info(msg); }
    public static void logInfo(String msg) { debug.info(msg); }
    /**
     * The static forms all go through the one debug channel, so warnings and errors ignore
     * setEnabled.
     */
    public static void warn(String msg) { debug.warn(msg); }
    public static void warn(String msg, Throwable t) { debug.warn(msg, t); }
    public static void logWarning(String msg) { debug.warn(msg); }
    public static void logWarning(String msg, Throwable t) { debug.warn(msg, t); }
    public static void error(String msg) { debug.error(msg); }
    public static void error(Throwable t) { log(t); }
    public static void error(String msg, Throwable t) { debug.error(msg, t); }
    public static void logError(String msg) { debug.error(msg); }
    public static void logError(Throwable t) { log(t); }
    public static void logError(String msg, Throwable t) { debug.error(msg, t); }
    public static void logException(Throwable t) { log(t); }
}
