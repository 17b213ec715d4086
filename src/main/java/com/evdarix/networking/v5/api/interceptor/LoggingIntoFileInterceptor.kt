/*
 * Helpers for deciding whether an HTTP body is loggable text: one flags content encodings other
 * than identity or gzip, the other scans a buffer's start for control characters.
 */
package com.evdarix.networking.v5.api.interceptor

import java.io.EOFException
import okhttp3.Headers
import okio.Buffer

internal fun Headers.bodyHasUnknownEncoding(): Boolean {
    val contentEncoding = this["Content-Encoding"]
    return contentEncoding != null &&
            !contentEncoding.equals("identity", true) &&
            !contentEncoding.equals("gzip", true)
}

/**
 * Checks the first code points of the buffer for control characters other than whitespace.
 */
internal fun Buffer.isPlaintext(): Boolean {
    return try {
        val prefix = Buffer()
        val byteCount = if (size < 64) size else 64
        // Copies at most 64 leading bytes into a separate buffer, leaving the original unread.
        this.copyTo(prefix, 0, byteCount)
        var i = 0
        // Reads at most 16 code points; an empty buffer counts as plaintext.
        while (i < 16) {
            if (prefix.exhausted()) {
                break
            }
            val codePoint = prefix.readUtf8CodePoint()
            if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                return false
            }
            i++
        }
        true
    } catch (_: EOFException) {
        false // Truncated UTF-8 sequence.
    }
}
