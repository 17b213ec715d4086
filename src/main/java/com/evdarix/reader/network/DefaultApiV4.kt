/*
 * Sends JSON-RPC 2.0 requests as HTTP POSTs and hands back typed results. post queues
 * performRequest on a BackgroundExecutor, so requests run one after another off the main thread,
 * and completion receives the Result on the main thread. performRequest appends the service to
 * baseUrl, adds the point-of-sale and auth entries to the params, writes the JSON body, then
 * parses a 2xx or 3xx body into the requested type. Any other status, and any thrown error, ends
 * as Result.failure, and each step is logged.
 */
package com.evdarix.reader.network

import android.net.Uri
import com.google.gson.GsonBuilder
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass

internal class DefaultApiV4(
    private val requestLogger: HttpRequestLogger,
    private val pointOfSaleMid: String,
    private val basicAuth: String,
    private val businessMid: String?,
    private val baseUrl: String
) : ApiV4 {

    private val gson = GsonBuilder().create()
    private val streamReaderWriter = StreamReaderWriter()
    private val backgroundExecutor = BackgroundExecutor()

    override fun <T: Any> post(
            type: KClass<T>,
            service: String,
            method: String,
            params: Map<String, Any?>,
            completion: (Result<T>) -> Unit
    ) {
        backgroundExecutor.execute(
                inBackground = { performRequest(service, params, method, type) },
                inForeground = completion
        )
    }

    private companion object {

        /**
         * Both timeouts are 3 seconds, which is 3000 ms, stored as the Int that the connection
         * setters take.
         */
        private val readTimeoutMillis = TimeUnit.SECONDS.toMillis(3).toInt()
        private val connectTimeoutMillis = TimeUnit.SECONDS.toMillis(3).toInt()

        /**
         * Declared as an extension on DefaultApiV4 so the companion can read the instance's gson,
         * credentials and logger.
         */
        private fun <T : Any> DefaultApiV4.performRequest(
                service: String,
                params: Map<String, Any?>,
                method: String,
                type: KClass<T>
        ): Result<T> {
            var connection: HttpURLConnection? = null

            try {
                val uri = Uri.parse(baseUrl).buildUpon()
                        .appendPath(service)
                        .build()
                        .toString()

                val url = URL(uri)
                val id = UUID.randomUUID().toString()
                // Works on a copy, so the caller's map stays unchanged; point_of_sale and auth
                // overwrite any caller entries with the same names.
                val jsonRpcParams = params.toMutableMap().apply {
                    this["point_of_sale"] = pointOfSaleMid
                    this["auth"] = mapOf(
                            Pair("basic_auth", basicAuth),
                            Pair("business", businessMid)
                    )
                }
                val rpcPayload = mapOf(
                        Pair("jsonrpc", "2.0"),
                        Pair("method", method),
                        Pair("params", jsonRpcParams),
                        Pair("id", id)
                )
                val requestBody = gson.toJson(rpcPayload)
                connection = (url.openConnection() as HttpURLConnection).apply {
                    readTimeout = readTimeoutMillis
                    connectTimeout = connectTimeoutMillis
                    requestMethod = "POST"
                    setRequestProperty("Content-Type", "application/json")
                    val inputData = requestBody.toByteArray(Charsets.UTF_8)
                    setRequestProperty("Content-Length", inputData.size.toString())
                    useCaches = false
                    doInput = true
                    doOutput = true
                }

                // Credentials are masked in the logged copy of the request body
                val loggedBody = gson.toJson(rpcPayload + Pair("params", jsonRpcParams + Pair("auth", "***")))
                // Logged before writing, because reading the request properties throws once the
                // connection is open.
                requestLogger.logRequest(connection, loggedBody)
                streamReaderWriter.write(connection.outputStream, requestBody)

                val responseCode = connection.responseCode
                // Codes 200 to 399 count as success, so a 302 body is parsed as a response, while
                // 400 or 500 takes the error branch.
                if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                    val response = streamReaderWriter.read(connection.inputStream)

                    requestLogger.logResponse(connection, response)

                    val responseCtx = gson.fromJson(response, type.java)
                    return Result.success(responseCtx)
                } else {
                    val errorResponse = streamReaderWriter.read(connection.errorStream)

                    requestLogger.logResponse(connection, errorResponse)
                    // The error body becomes the exception message, which the catch below turns
                    // into Result.failure.
                    throw Exception(errorResponse)
                }
            } catch (throwable: Throwable) {
                requestLogger.logError(throwable)
                return Result.failure(throwable)
            } finally {
                // Runs after either return, once the body has been read.
                connection?.disconnect()
            }
        }

    }
}
