/*
 * Sends each V4 call as a JSON-RPC body POSTed over one shared OkHttp client and turns the reply
 * into a NetworkResponseV4. The public methods pick a service path and, for the catalog and rights
 * calls, a default method name, then all go through post. The Rx methods wrap post in
 * Single.fromCallable, so nothing is sent until subscription. The suspend methods move post to
 * Dispatchers.IO. baseUrl is read on every post, so a change applies to the next request.
 */
package com.evdarix.networking.v4.api.client

import com.evdarix.networking.v4.model.dto.base.NetworkErrorResponseV4
import com.evdarix.networking.v4.model.dto.base.NetworkResponseV4
import com.evdarix.networking.v4.model.dto.base.RequestParamsV4
import com.evdarix.networking.v4.model.dto.member.AuthenticateMemberResponseV4
import com.evdarix.networking.v4.model.dto.rights.RightsV4Response
import com.evdarix.networking.v4.model.dto.title.TitleV4Response
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import io.reactivex.Single
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * API v4: JSON-RPC 2.0 requests POSTed to `<baseUrl><service>`. The Rx calls run on the
 * subscribing thread, the suspend ones on the IO dispatcher.
 */
object APIV4RestClient {

    /** Set from IApiConfiguration.getV4BaseUrl() when the app starts. */
    @JvmStatic
    var baseUrl: String = "http://127.0.0.1:8080/4.0/"

    private const val SERVICE_MEMBER = "member"
    private const val SERVICE_RIGHTS = "rights"
    private const val SERVICE_CATALOG = "catalog"
    private const val SERVICE_DEVICE = "device"
    private const val SERVICE_STATS = "stats"
    private const val SERVICE_PURCHASE = "purchase"

    /**
     * One Gson instance writes the request bodies and parses both the reply envelope and its
     * result value.
     */
    private val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Shared by all calls. If opening a connection or waiting on a read takes more than 30 s,
     * execute throws and the call fails.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * TypeToken keeps the element type of a list, so Gson builds TitleV4Response or
     * RightsV4Response items instead of maps. These are built once because they never change.
     */
    private val titlesType: Type = object : TypeToken<List<TitleV4Response>>() {}.type
    private val rightsType: Type = object : TypeToken<List<RightsV4Response>>() {}.type

    /**
     * Unlike the rights and catalog calls, no default method is filled in here, so the method is
     * sent as the request gives it.
     */
    fun authenticateMember(request: RequestParamsV4): Single<NetworkResponseV4<*>> =
        Single.fromCallable { post<AuthenticateMemberResponseV4>(SERVICE_MEMBER, request, AuthenticateMemberResponseV4::class.java) }

    /**
     * An exception thrown by post becomes the Single's error. A JSON-RPC error still succeeds, as
     * a response whose error is set.
     */
    fun getCompiledRights(request: RequestParamsV4): Single<NetworkResponseV4<*>> =
        Single.fromCallable {
            // "get_compiled_rights" is used only when the request carries no method of its own.
            post<List<TitleV4Response>>(SERVICE_RIGHTS, request.withMethod("get_compiled_rights"), titlesType)
        }

    /**
     * Same service as getCompiledRights. Only the default method and the parsed list type differ.
     */
    fun getRights(request: RequestParamsV4): Single<NetworkResponseV4<*>> =
        Single.fromCallable {
            post<List<RightsV4Response>>(SERVICE_RIGHTS, request.withMethod("get_rights"), rightsType)
        }

    /**
     * Exceptions from post are thrown to the suspending caller.
     */
    suspend fun getCatalog(request: RequestParamsV4): NetworkResponseV4<List<TitleV4Response>> =
        withContext(Dispatchers.IO) { post(SERVICE_CATALOG, request.withMethod("get_catalog"), titlesType) }

    /**
     * No default method is filled in for the device, stats or purchase calls.
     */
    suspend fun sendPushToken(request: RequestParamsV4): NetworkResponseV4<String> =
        withContext(Dispatchers.IO) { post(SERVICE_DEVICE, request, String::class.java) }

    /**
     * The list type is captured anew on each call here, not cached like titlesType.
     */
    suspend fun sendStats(request: RequestParamsV4): NetworkResponseV4<List<Boolean>> =
        withContext(Dispatchers.IO) { post(SERVICE_STATS, request, object : TypeToken<List<Boolean>>() {}.type) }

    /**
     * With Any as the type, Gson parses the value into generic maps, lists, strings, numbers or
     * booleans.
     */
    suspend fun purchaseWithTerm(request: RequestParamsV4): NetworkResponseV4<Any> =
        withContext(Dispatchers.IO) { post(SERVICE_PURCHASE, request, Any::class.java) }

    /**
     * Returns the same instance when a method is already set, so a caller's method wins over the
     * default. copy keeps id and params.
     */
    private fun RequestParamsV4.withMethod(defaultMethod: String) =
        if (method == null) copy(method = defaultMethod) else this

    /**
     * Throws on a transport failure or an HTTP error; a JSON-RPC error comes back in `error`.
     */
    private fun <T> post(service: String, request: RequestParamsV4, valueType: Type): NetworkResponseV4<T> {
        // Gson writes method, id, params and the fixed jsonrpc "2.0". Gson leaves out null fields
        // by default, so a null method is omitted.
        val httpRequest = Request.Builder()
            .url(baseUrl + service)
            .post(gson.toJson(request).toRequestBody(jsonMediaType))
            .build()
        // use closes the response, and with it the connection, on every return and every throw.
        client.newCall(httpRequest).execute().use { response ->
            val body = response.body?.string() ?: ""
            // A missing body reads as an empty string, so a 500 with no body throws "HTTP 500: ".
            if (!response.isSuccessful) {
                throw IOException("HTTP ${response.code}: $body")
            }
            // The envelope must be a JSON object. Other JSON makes Gson throw, which fails the
            // call.
            val json = gson.fromJson(body, JsonObject::class.java)
            // A primitive id is kept as text (7 becomes "7"). An object, array or missing id gives
            // null.
            val id = json.get("id")?.takeIf { it.isJsonPrimitive }?.asString
            // An error is taken only when it is a JSON object, and then any result is ignored.
            val error = json.get("error")?.takeIf { it.isJsonObject }?.asJsonObject
            if (error != null) {
                // A missing code becomes 0 and a missing message stays null.
                return NetworkResponseV4(
                    id = id,
                    result = null,
                    error = NetworkErrorResponseV4(
                        errorCode = error.get("code")?.asInt ?: 0,
                        message = error.get("message")?.asString
                    )
                )
            }
            // The value sits under result.value. A result that is absent or not an object yields
            // Result(null), so result itself is never null on success.
            val value = json.get("result")?.takeIf { it.isJsonObject }?.asJsonObject?.get("value")
            return NetworkResponseV4(
                id = id,
                result = NetworkResponseV4.Result(value?.let { gson.fromJson<T>(it, valueType) }),
                error = null
            )
        }
    }
}
