/*
 * Builds one Retrofit instance on the V5 auth base URL, with Gson for bodies and RxJava 2 adapters
 * so AuthService returns Single and Completable. Its OkHttp client adds no interceptor other than
 * the body logger, which is added only when the app runs in debug. Kotlin runs property
 * initializers in declaration order, so apiClient is built before authenticateService uses it.
 */
package com.evdarix.networking.v5.api.client

import com.evdarix.lib.mlkc.config.IAppInfoConfiguration
import com.evdarix.networking.IApiConfiguration
import com.evdarix.networking.v5.api.service.AuthService
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit client of the V5 auth server (getV5AuthBaseUrl), without token signing.
 */
class AuthV5RestClient(
    gson: Gson,
    appInfoConfiguration: IAppInfoConfiguration,
    apiConfiguration: IApiConfiguration
) {
    val apiClient: Retrofit = Retrofit.Builder()
        .baseUrl(apiConfiguration.v5AuthBaseUrl)
        .client(
            OkHttpClient.Builder()
                .apply { if (appInfoConfiguration.isDebug) addInterceptor(bodyLogger()) }
                .build()
        )
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    /**
     * This line must stay below apiClient, which would still be null here if the order were
     * swapped.
     */
    val authenticateService: AuthService = apiClient.create(AuthService::class.java)
}

/**
 * Level.BODY logs headers and full bodies of each request and response; internal lets other
 * clients in this module reuse it.
 */
internal fun bodyLogger() = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY)
