package logging;

import android.util.Log;

/**
 * Writes an error message, formatted from format and args, and its throwable to the Android log.
 */
public abstract class ErrorLogger {
    private static final String TAG = "SOTP";

    public static void log(Throwable t, String format, Object... args) {
        // String.format reads any '%' in format as a specifier, so text with '%' must go in args.
        Log.e(TAG, String.format(format, args), t);
    }
}
