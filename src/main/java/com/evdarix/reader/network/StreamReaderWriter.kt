package com.evdarix.reader.network

import java.io.InputStream
import java.io.OutputStream

/**
 * Writes a request body to, and reads a response body from, a connection's streams as UTF-8;
 * both streams are closed.
 */
internal class StreamReaderWriter {
    fun write(outputStream: OutputStream, body: String) {
        outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
    }

    fun read(inputStream: InputStream?): String =
        inputStream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
}
