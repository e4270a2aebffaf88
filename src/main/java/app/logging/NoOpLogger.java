/*
 * Discards every message and reports every level as disabled, so callers that check the enabled
 * flags skip building log output.
 */
package app.logging;

public class NoOpLogger implements Logger {
	@Override
	public boolean isVerboseEnabled() {
		return false;
	}
	
	@Override
	public void verbose(String format, Object... args) {
	}
	
	@Override
	public boolean isDebugEnabled() {
		return false;
	}
	
	@Override
	public boolean isInfoEnabled() {
		return false;
	}
	
	@Override
	public void debug(String format, Object... args) {
	}
	
	@Override
	public void info(String format, Object... args) {
	}
	
	@Override
	public void warn(String format, Object... args) {
	}
	
	@Override
	public boolean isErrorEnabled() {
		return false;
	}
	
	@Override
	public void error(String format, Object... args) {
	}
	
	/**
	 * Throwables are dropped as well; nothing is rethrown.
	 */
	@Override
	public void logThrowable(Throwable throwable, String format, Object... args) {
	}
}
