/*
 * Sends all SDK logging to android.util.Log. Where no tag is given it uses "GetSocial", and it
 * passes throwables through so their stack traces are logged.
 */
package im.getsocial.sdk.core.util;

/**
 * Wraps android.util.Log. A message is used as a format only when arguments are given.
 */
public class Log {

    private static final String TAG = "GetSocial";

    public static void i(String tag, String format, Object... args) {
        android.util.Log.i(tag, format(format, args));
    }

    public static void d(String tag, String format, Object... args) {
        android.util.Log.d(tag, format(format, args));
    }

    public static void v(String tag, String format, Object... args) {
        android.util.Log.v(tag, format(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        android.util.Log.w(tag, format(format, args));
    }

    public static void w(String tag, Throwable throwable, String message) {
        android.util.Log.w(tag, message, throwable);
    }

    /**
     * The single-argument form uses the shared tag; AuthenticateWAMP's failure path resolves to
     * this overload.
     */
    public static void w(String message) {
        android.util.Log.w(TAG, message);
    }

    public static void e(Throwable throwable, String message) {
        e(TAG, throwable, message);
    }

    public static void e(String tag, Throwable throwable, String message) {
        android.util.Log.e(tag, message, throwable);
    }

    private static String format(String format, Object... args) {
        // Without arguments the text passes unchanged, so "50%" logs as is. With arguments it is a
        // format, so "%d items" with 3 gives "3 items".
        return args.length == 0 ? format : String.format(format, args);
    }
}
