/*
 * Writes an HTTP exchange to the debug log line by line: a request block between --> markers and a
 * response block between <-- markers, each with the method or status, filtered headers and body.
 */
package com.evdarix.reader.network

import com.evdarix.reader.utils.Log
import java.io.IOException
import java.net.HttpURLConnection

internal class HttpRequestLogger {

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun logError(throwable: Throwable) {
        log("<-- HTTP FAILED: $throwable")
    }

    fun logRequest(request: HttpURLConnection, body: String) {
        log("--> ${request.requestMethod} ${request.url}")

        formatHeaders(request.requestProperties).forEach { header ->
            log(header)
        }

        log(body)
        log("--> END ${request.requestMethod}")
    }

    @Throws(IOException::class)
    fun logResponse(request: HttpURLConnection, body: String) {
        // Reading the status may throw IOException, which is why the method declares it.
        log("<-- HTTP ${request.responseCode} ${request.responseMessage}")

        formatHeaders(request.headerFields).forEach { header ->
            log(header)
        }

        log(body)
        log("<-- END HTTP")
    }

    private fun formatHeaders(headers: Map<String, List<String>>): List<String> {
        // Null keys are dropped, since HttpURLConnection files the status line under one; multiple
        // values are joined, e.g. [a, b] becomes "Accept: a, b".
        return headers
            .filterKeys { key -> key != null }
            .filterNot { (key, _) -> ignoredHeaderPrefixes.any { key.startsWith(it) } }
            .map { (key, value) ->
                "$key: ${if (value.size == 1) value.first() else value.joinToString(", ")}"
            }
    }

    private companion object {
        const val TAG = "HttpRequestLogger"

        val ignoredHeaderPrefixes = listOf("X-Android")
    }
}
