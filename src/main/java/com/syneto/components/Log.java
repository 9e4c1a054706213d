/*
 * Routes tagged messages from the other classes through five level methods into one private method
 * whose body is empty, so messages are never formatted or written anywhere.
 */
package com.syneto.components;

/**
 * A centralized Log class used by the companion classes.
 * <p>
 * Static methods {@link #e(String, String, String, Object...)}, {@link #d(String, String, String, Object...)},
 * {@link #v(String, String, String, Object...)}, {@link #w(String, String, String, Object...)},
 * {@link #i(String, String, String, Object...)} all delegate to a single method whose output is
 * currently disabled, so these calls print nothing.
 */
public final class Log {

    /**
     * Private so the class is never instantiated; only its static methods are called.
     */
    private Log() {
    }

    private static final String TAG = "DGS_Helper";

    /**
     * Callers still evaluate their arguments before this empty body runs, so side effects inside
     * log calls, such as the deletion in FileManager.wipeCache, still happen.
     */
    private static void log(char type, String className, String methodName, String msg, Object... params) {
    }

    public static void i(String className, String methodName, String msg, Object... params) {
        // Each level passes its own one-character code: i, e, d, v or w.
        log('i', className, methodName, msg, params);
    }

    public static void e(String className, String methodName, String msg, Object... params) {
        log('e', className, methodName, msg, params);
    }

    public static void d(String className, String methodName, String msg, Object... params) {
        log('d', className, methodName, msg, params);
    }

    public static void v(String className, String methodName, String msg, Object... params) {
        log('v', className, methodName, msg, params);
    }

    public static void w(String className, String methodName, String msg, Object... params) {
        log('w', className, methodName, msg, params);
    }
}
