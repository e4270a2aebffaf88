/*
 * Defines a levelled logging contract where each message is a format string plus arguments; every
 * level except warn has an enabled check.
 */
package app.logging;

public interface Logger {
	boolean isVerboseEnabled();
	
	void verbose(String format, Object... args);
	
	boolean isDebugEnabled();
	
	boolean isInfoEnabled();
	
	void debug(String format, Object... args);
	
	void info(String format, Object... args);
	
	void warn(String format, Object... args);
	
	boolean isErrorEnabled();
	
	void error(String format, Object... args);
	
	void logThrowable(Throwable throwable, String format, Object... args);
}
