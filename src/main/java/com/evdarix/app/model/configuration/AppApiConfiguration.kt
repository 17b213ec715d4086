package com.evdarix.app.model.configuration

import com.evdarix.app.generated.BaseConfiguration
import com.evdarix.networking.IApiConfiguration

/**
 * The API settings of the app. The kiosk and member database ids are the configuration's; the
 * servers are the ones at the system property "evdarix.backend.url" (default: a backend on this
 * machine, port 8080), with the v4 api under "4.0/", the v5 api under "v5/", its auth server
 * under "auth/" and the covers under "static/".
 */
class AppApiConfiguration : IApiConfiguration {
    private val configuration = object : BaseConfiguration() {}

    private val baseUrl: String =
        System.getProperty("evdarix.backend.url", "http://127.0.0.1:8080/").let { if (it.endsWith("/")) it else "$it/" }

    override fun getKioskPointOfSaleMid(): String = configuration.kioskPointOfSaleMID()

    override fun getMemberDatabaseMid(): String = configuration.memberUserDatabaseMID()

    override fun getKioskBasicAuth(): String = configuration.kioskBasicAuth()

    override fun getKioskBusinessMid(): String? = configuration.kioskBusinessMID()

    override fun getClientId(): String = System.getProperty("evdarix.client.id", "dossierfamilialmagazine-android")

    override fun getClientSecret(): String = System.getProperty("evdarix.client.secret", "local-client-secret")

    override fun getDeviceDatabaseMid(): String = "YOUR_DEVICE_DATABASE_MID"

    override fun v5AuthRedirectUri(): String = configuration.deepLinksPrefix() + "dossierfamilialmagazine://oauth2"

    override fun v5LoginRedirectUri(): String = v5AuthRedirectUri() + "/login"

    override fun getV4BaseUrl(): String = baseUrl + "4.0/"

    override fun getV5BaseUrl(): String = baseUrl + "v5/"

    override fun getV5AuthBaseUrl(): String = baseUrl + "auth/"

    override fun getContentBaseUrl(): String = baseUrl + "access/"

    override fun getStaticBaseUrl(): String = baseUrl + "static/"
}
