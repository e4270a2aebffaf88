/*
 * Closes a nullable resource; given an earlier failure, any close failure is added to it as
 * suppressed instead of being thrown.
 */
package app.io.streams

import java.io.Closeable

internal fun Closeable?.closeFinally(cause: Throwable?) = when {
	this == null -> {}
	cause == null -> close()
	else ->
		try {
			close()
		} catch (closeException: Throwable) {
			cause.addSuppressed(closeException)
		}
}
