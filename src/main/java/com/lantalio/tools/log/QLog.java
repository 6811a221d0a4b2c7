/*
 * Thin wrapper over android.util.Log. Overloads without a tag log under "Hy", and every varargs
 * argument is accepted but ignored, so messages are written exactly as passed.
 */
package com.lantalio.tools.log;

public final class QLog {

    public static void i(String tag, String msg, Object... args) {
        android.util.Log.i(tag, msg);
    }

    public static void i(String msg, Object... args) {
        android.util.Log.i("Hy", msg);
    }

    /**
     * A call with exactly two strings picks this fixed-arity form over the varargs overloads.
     */
    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    /**
     * Logs only the exception's message: String.valueOf turns a null message into "null", and no
     * stack trace is written.
     */
    public static void e(Exception e) {
        android.util.Log.e("Hy", String.valueOf(e.getMessage()));
    }

    public static void e(String tag, String msg, Object... args) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String msg, Object... args) {
        android.util.Log.e("Hy", msg);
    }

    public static void d(String tag, String msg, Object... args) {
        android.util.Log.d(tag, msg);
    }

    public static void d(String msg, Object... args) {
        android.util.Log.d("Hy", msg);
    }

    public static void w(String tag, String msg, Object... args) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String msg, Object... args) {
        android.util.Log.w("Hy", msg);
    }

    public static void v(String tag, String msg, Object... args) {
        android.util.Log.v(tag, msg);
    }

    public static void v(String msg, Object... args) {
        android.util.Log.v("Hy", msg);
    }
}
