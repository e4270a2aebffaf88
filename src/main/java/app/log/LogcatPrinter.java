/*
 * Singleton printer that writes to Android logcat. It maps the level letters e, w, i, d and v to
 * the matching Log methods, prints nothing for other letters, and splits long messages into
 * 4000-character pieces.
 */
package app.log;

import android.util.Log;

public class LogcatPrinter implements LogPrinter {

    /**
     * The holder idiom creates the instance only when getInstance first touches this class.
     */
    public static final class Holder {
        public static final LogcatPrinter instance = new LogcatPrinter();

        public static LogcatPrinter getInstance() {
            return instance;
        }
    }


    public static LogcatPrinter getInstance() {
        return LogcatPrinter.Holder.getInstance();
    }

    @Override
    public void print(String level, String tag, String message, Throwable t) {
        // A null or empty message is logged only at level e; every other level drops it.
        if (message == null || message.isEmpty()) {
            switch (level) {
                case "e":
                    if (t != null) {
                        Log.e(tag, message, t);
                    } else {
                        Log.e(tag, message);
                    }
                    break;

                default:
                    break;
            }

            return;
        }

        // Print the message in chunks of 4000 characters.
        boolean more = true;
        int offset = 0;
        // Example: a 9000-character message prints 0–4000, 4000–8000, then 8000–9000, where more
        // turns false. For exactly 8000 characters, the third pass breaks at the offset check.
        while (more) {
            int offsetTo = offset + 4000;
            if (offset >= message.length()) {
                break;
            }
            if (offsetTo > message.length()) {
                offsetTo = message.length();
                more = false;
            }
            String message2 = message.substring(offset, offsetTo);

            switch (level) {
                case "e":
                    // The throwable is attached to every chunk, so its stack trace repeats once
                    // per piece.
                    if (t != null) {
                        Log.e(tag, message2, t);
                    } else {
                        Log.e(tag, message2);
                    }
                    break;

                case "w":
                    Log.w(tag, message2, t);
                    break;

                case "i":
                    Log.i(tag, message2, t);
                    break;

                case "d":
                    Log.d(tag, message2, t);
                    break;

                case "v":
                    Log.v(tag, message2, t);
                    break;

                default:
                    break;
            }

            offset += 4000;
        }
    }

}
