/*
 * Gives each repository test its own local backend and the configuration objects that point the
 * app's networking at it. Constructing a Backend starts the server, builds an IApiConfiguration
 * whose base URLs all come from the server's address, and sets the V4 REST client's shared base
 * URL. dependencies then wraps these into the app's container for a chosen login method. Tests
 * call loginV5 and await after that, and each test stops the server itself.
 */
package com.evdarix.dependencyinjection

import android.net.Uri
import com.evdarix.lib.mlkc.config.IAppInfoConfiguration
import com.evdarix.lib.mlkc.config.RefreshConfiguration
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.authentication.IAuthConfiguration
import com.evdarix.lib.mlkc.model.authentication.LoginMethod
import com.evdarix.networking.IApiConfiguration
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import com.evdarix.networking.v4.api.client.APIV4RestClient
import java.io.File
import server.BackendServer

/** The backend stand-in started in-process, and the API settings pointing at it. */
class Backend {
    /**
     * Serves the canned responses under stubs/server/data; the path is relative, so it resolves
     * against the working directory the tests run in.
     */
    val server: BackendServer = BackendServer.start(0, File("stubs/server/data"))

    /**
     * Ids and client values are fixed strings. Only the base URLs vary, each one a suffix appended
     * to the server's root: a root ending in / gives root + 4.0/ for V4, root + v5/ for V5, root +
     * auth/ and root + access/.
     */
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
        override fun getContentBaseUrl() = server.baseUrl() + "access/"
    }

    init {
        // This assigns a property on the class itself rather than on an instance, so the most
        // recently built Backend decides where V4 clients go. It must be set before any V4
        // repository is used.
        APIV4RestClient.baseUrl = conf.v4BaseUrl
    }

    /** The app's container, wired to the stand-in, signing in with the given method. */
    fun dependencies(loginMethod: LoginMethod): DIModule {
        val app = RuntimeEnvironment.getApplication()
        return DIModule(
            app,
            KCContext(app),
            object : IAppInfoConfiguration {
                override fun isDebug() = false
            },
            conf,
            object : IAuthConfiguration {
                override fun getLoginMethod() = loginMethod
                override fun getForgotPasswordUrl() = ""
                override fun isMemberManageAccountInLogin() = false
            },
            RefreshConfiguration(null, null, null, false, false)
        )
    }

    /** A V5 password login as the login screen does it: tokens from the redirect, then the member. */
    fun loginV5(dependencies: DIModule, login: String, password: String) {
        val credentials = dependencies.credentialsRepository
        // The login Single is expected to succeed with an HttpException as its value, whose
        // response carries the redirect URI in its location header; any other value makes the cast
        // throw.
        val redirect = credentials.loginMemberV5(login, password, credentials.generateState())
            .blockingGet() as HttpException
        val uri = Uri.parse(redirect.response()!!.headers()["location"])
        // Tokens parsed from the redirect are stored, and the call blocks until that completes,
        // before the member refresh runs.
        credentials.saveCredentialsForMember(credentials.getCredentialsFromUri(uri).blockingGet()).blockingAwait()
        dependencies.memberRepository.refreshMember()
    }

    /** Polls until the condition holds, at most 10 s. */
    fun await(condition: () -> Boolean): Boolean {
        // The deadline is 10 000 ms from now. The condition is checked before each 50 ms sleep, so
        // a condition that is already true returns at once, and the last check can come up to one
        // sleep after the deadline.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(50)
        }
        return true
    }
}
