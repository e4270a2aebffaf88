/*
 * Logger that filters messages by a numeric level and sends each accepted one to logcat, a log
 * file, or both. Every call records the process and thread ids on the calling thread, then posts
 * the work to the main thread. There the message is formatted and handed to each LogPrinter in
 * turn.
 */
package app.log;

import android.content.Context;

import app.logging.Logger;
import util.MainThreadRunner;

import java.util.ArrayList;
import java.util.List;

public class LeveledLogger implements Logger {
    public final String tag;
    // 1 = error, 2 = warn, 3 = info, 4 = debug, 5 = verbose
    public final int level;

    public final List<LogPrinter> printers;

    /**
     * At least one output must be on, or the constructor throws. Printers are added logcat first,
     * then file. Enabling file output calls FileLogPrinter.init, which replaces the shared
     * context.
     */
    public LeveledLogger(int level, String tag,
                         boolean isTurnOnLogCat, boolean isTurnOnLogFile, Context appContext) {
        this.tag = tag;
        this.level = level;

        printers = new ArrayList<>();
        if (!isTurnOnLogCat && !isTurnOnLogFile) {
            throw new IllegalStateException();
        }
        if (isTurnOnLogCat) {
            printers.add(LogcatPrinter.getInstance());
        }
        if (isTurnOnLogFile) {
            printers.add(FileLogPrinter.init(appContext));
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Print
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean isVerboseEnabled() {
        // The levels are cumulative thresholds. Example: level 3 enables info, warn and error but
        // not debug or verbose.
        return level >= 5;
    }

    @Override
    public void verbose(String mgs, Object... args) {
        if (isVerboseEnabled()) {
            logAtLevel("v", mgs, args);
        }
    }

    @Override
    public boolean isDebugEnabled() {
        return level >= 4;
    }

    @Override
    public boolean isInfoEnabled() {
        return level >= 3;
    }

    @Override
    public void debug(String mgs, Object... args) {
        if (isDebugEnabled()) {
            logAtLevel("d", mgs, args);
        }
    }

    @Override
    public void info(String mgs, Object... args) {
        if (isInfoEnabled()) {
            logAtLevel("i", mgs, args);
        }
    }

    @Override
    public void warn(String mgs, Object... args) {
        if (isWarnEnabled()) {
            logAtLevel("w", mgs, args);
        }
    }

    @Override
    public boolean isErrorEnabled() {
        return level >= 1;
    }

    @Override
    public void error(String mgs, Object... args) {
        if (isErrorEnabled()) {
            logAtLevel("e", mgs, args);
        }
    }

    /**
     * Logged at error level, with the throwable passed on to every printer.
     */
    @Override
    public void logThrowable(Throwable t, String mgs, Object... args) {
        if (isErrorEnabled()) {
            dispatch("e", t, mgs, args);
        }
    }

    public boolean isWarnEnabled() {
        return level >= 2;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internal helpful methods
    ///////////////////////////////////////////////////////////////////////////

    public final void logAtLevel(String level, String mgs, Object... args) {
        dispatch(level, null, mgs, args);
    }

    /**
     * pid and tid are read before posting, because inside the Runnable they would belong to the
     * main thread.
     */
    public final void dispatch(
            final String level, final Throwable t, final String mgs, final Object... args) {
        final int pid = android.os.Process.myPid();
        final int tid = android.os.Process.myTid();
        MainThreadRunner.post(new Runnable() {
            @Override
            public void run() {
                String message;
                try {
                    // Without args, mgs is used verbatim, so a "%" is not interpreted. A bad
                    // format string is replaced by an error text instead of throwing on the main
                    // thread.
                    message = (args != null && args.length > 0) ? String.format(mgs, args) : mgs;
                } catch (Exception ex) {
                    message = "Failed to log message :: " + ex.getMessage();
                }

                for (LogPrinter printer : printers) {
                    // On Android only the main thread's tid equals the pid. Other threads get a
                    // prefix: tid 1234 and tag Net give "[1234] Net".
                    if (pid == tid) {
                        printer.print(level, tag, message, t);
                    } else {
                        printer.print(level, "[" + tid + "] " + tag, message, t);
                    }
                }
            }
        });
    }

}
