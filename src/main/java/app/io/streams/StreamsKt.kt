/*
 * Copies every byte of an input stream to an output stream in buffer-sized chunks, returning the
 * total; neither stream is closed here.
 */
package app.io.streams

import java.io.InputStream
import java.io.OutputStream

public fun InputStream.copyTo(out: OutputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
	var bytesCopied: Long = 0
	val buffer = ByteArray(bufferSize)
	var bytes = read(buffer)
	while (bytes >= 0) {
		out.write(buffer, 0, bytes)
		bytesCopied += bytes
		bytes = read(buffer)
	}
	return bytesCopied
}
