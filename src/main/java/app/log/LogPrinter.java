/*
 * Receives a finished message with its level letter, tag and optional throwable.
 */
package app.log;

public interface LogPrinter {

    void print(String level, String tag, String message, Throwable t);
}
