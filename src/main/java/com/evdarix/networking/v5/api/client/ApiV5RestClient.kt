/*
 * Builds a single Retrofit instance from the configuration and exposes the service proxies created
 * from it. Requests first pass TokenInterceptor, and only a 401 reaches TokenAuthenticator. Both
 * read the tokens from credentialsRepository.
 */
package com.evdarix.networking.v5.api.client

import com.evdarix.lib.mlkc.config.IAppInfoConfiguration
import com.evdarix.networking.IApiConfiguration
import com.evdarix.networking.v5.api.interceptor.TokenAuthenticator
import com.evdarix.networking.v5.api.interceptor.TokenInterceptor
import com.evdarix.networking.v5.api.service.MemberService
import com.evdarix.networking.v5.api.service.RightsService
import com.evdarix.networking.v5.repository.ICredentialsRepository
import com.google.gson.Gson
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit client of the V5 api (getV5BaseUrl). Each request is signed with the member or device
 * token of its @Tag, and signed again with a new token after a 401.
 */
class ApiV5RestClient(
    gson: Gson,
    appInfoConfiguration: IAppInfoConfiguration,
    apiConfiguration: IApiConfiguration,
    credentialsRepository: ICredentialsRepository
) {
    /**
     * Retrofit requires the base url to end with "/". Converters are tried in the order added:
     * StringConverterFactory first, then Gson for everything else. The Rx adapter lets services
     * return Rx types. The debug logger is added after the token interceptor, so it sees the
     * signed request.
     */
    val apiClient: Retrofit = Retrofit.Builder()
        .baseUrl(apiConfiguration.v5BaseUrl)
        .client(
            OkHttpClient.Builder()
                .addInterceptor(TokenInterceptor(credentialsRepository))
                .authenticator(TokenAuthenticator(credentialsRepository))
                .apply { if (appInfoConfiguration.isDebug) addInterceptor(bodyLogger()) }
                .build()
        )
        .addConverterFactory(StringConverterFactory())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    /**
     * Both services are created once here and share the same client, interceptors and converters.
     */
    val memberService: MemberService = apiClient.create(MemberService::class.java)

    val rightsService: RightsService = apiClient.create(RightsService::class.java)
}
