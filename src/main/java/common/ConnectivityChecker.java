package common;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The logging helpers that the storage classes call under this name.
 */
public final class ConnectivityChecker {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static String stackTraceOf(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
