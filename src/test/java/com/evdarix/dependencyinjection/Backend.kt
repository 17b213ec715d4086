package com.evdarix.dependencyinjection

import com.evdarix.networking.IApiConfiguration
import com.evdarix.networking.v4.api.client.APIV4RestClient
import java.io.File
import server.BackendServer

/** The backend stand-in started in-process, and the API settings pointing at it. */
class Backend {
    val server: BackendServer = BackendServer.start(0, File("stubs/server/data"))

    val conf = object : IApiConfiguration {
        override fun getKioskPointOfSaleMid() = "pos-local-test"
        override fun getMemberDatabaseMid() = "YOUR_MEMBER_USER_DATABASE_MID"
        override fun getKioskBasicAuth() = "local-test-basic-auth"
        override fun getKioskBusinessMid() = "business-local-test"
        override fun getClientId() = "dossierfamilialmagazine-android"
        override fun getClientSecret() = "local-client-secret"
        override fun getDeviceDatabaseMid() = "YOUR_DEVICE_DATABASE_MID"
        override fun v5AuthRedirectUri() = "evdarix+dossierfamilialmagazine://oauth2"
        override fun v5LoginRedirectUri() = "evdarix+dossierfamilialmagazine://oauth2/login"
        override fun getV4BaseUrl() = server.baseUrl() + "4.0/"
        override fun getV5BaseUrl() = server.baseUrl() + "v5/"
        override fun getV5AuthBaseUrl() = server.baseUrl() + "auth/"
    }

    init {
        APIV4RestClient.baseUrl = conf.v4BaseUrl
    }

    /** Polls until the condition holds, at most 10 s. */
    fun await(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(50)
        }
        return true
    }
}
