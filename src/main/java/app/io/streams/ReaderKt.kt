/*
 * Copies a reader into a writer through one reused buffer until end of stream, returning the
 * character count, and uses that copy to read a whole reader into a string.
 */
package app.io.streams

import java.io.Reader
import java.io.StringWriter
import java.io.Writer

internal fun Reader.copyTo(out: Writer, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
	var charsCopied: Long = 0
	val buffer = CharArray(bufferSize)
	var chars = read(buffer)
	// read returns -1 only at end of stream; a zero-count read just loops again.
	while (chars >= 0) {
		out.write(buffer, 0, chars)
		charsCopied += chars
		chars = read(buffer)
	}
	return charsCopied
}

internal fun Reader.readText(): String {
	val buffer = StringWriter()
	copyTo(buffer)
	return buffer.toString()
}
