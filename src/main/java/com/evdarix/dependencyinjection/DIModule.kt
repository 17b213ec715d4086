/*
 * Builds and holds the app's object graph: one instance each of the stores, managers, network
 * clients and repositories, made from the six constructor inputs. Plain properties are created
 * top-down while the module is constructed, and `by lazy` properties are built on first read. Lazy
 * properties can therefore depend on anything declared later, and they are built in whatever order
 * reads reach them. State is shared by passing single instances to several repositories:
 * sharedPreferences, credentialsStore, memberStore and logoutSubject. The login method in
 * authConfiguration picks the V5 or V4 member and rights repositories.
 */
package com.evdarix.dependencyinjection

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.evdarix.dependencyinjection.manager.KCArticlesManager
import com.evdarix.dependencyinjection.manager.KCFeedsManager
import com.evdarix.dependencyinjection.model.EventOperation
import com.evdarix.dependencyinjection.repository.LoginRepository
import com.evdarix.dependencyinjection.repository.catalog.CatalogRepository
import com.evdarix.dependencyinjection.repository.member.MemberV4Repository
import com.evdarix.dependencyinjection.repository.member.MemberV5Repository
import com.evdarix.dependencyinjection.repository.refresh.RefreshRepository
import com.evdarix.dependencyinjection.repository.remoteV4.RemoteV4Repository
import com.evdarix.dependencyinjection.repository.rights.RightsV4Repository
import com.evdarix.dependencyinjection.repository.rights.RightsV5Repository
import com.evdarix.dependencyinjection.repository.stats.StatsRepository
import com.evdarix.dependencyinjection.repository.token.PushRepository
import com.evdarix.lib.mlkc.config.IAppInfoConfiguration
import com.evdarix.lib.mlkc.config.RefreshConfiguration
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.dependencies.managers.IArticlesManager
import com.evdarix.lib.mlkc.dependencies.managers.IFeedsManager
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager
import com.evdarix.lib.mlkc.dependencies.managers.device.DateManager
import com.evdarix.lib.mlkc.dependencies.managers.device.IDateManager
import com.evdarix.lib.mlkc.dependencies.managers.tracking.ITrackingManager
import com.evdarix.lib.mlkc.dependencies.managers.tracking.KCTrackingManager
import com.evdarix.lib.mlkc.dependencies.repository.ILoginRepository
import com.evdarix.lib.mlkc.dependencies.repository.catalog.ICatalogRepository
import com.evdarix.lib.mlkc.dependencies.repository.member.IMemberRepository
import com.evdarix.lib.mlkc.dependencies.repository.rights.IRightsRepository
import com.evdarix.lib.mlkc.dependencies.repository.stats.IStatsRepository
import com.evdarix.lib.mlkc.dependencies.repository.token.IPushRepository
import com.evdarix.lib.mlkc.dependencies.stores.IArticlesStore
import com.evdarix.lib.mlkc.dependencies.stores.IFeedsStore
import com.evdarix.lib.mlkc.dependencies.stores.KCArticlesStore
import com.evdarix.lib.mlkc.dependencies.stores.KCFeedsStore
import com.evdarix.lib.mlkc.dependencies.stores.KCSharedPreferencesManager
import com.evdarix.lib.mlkc.dependencies.stores.member.IMemberStore
import com.evdarix.lib.mlkc.dependencies.stores.member.MemberStore
import com.evdarix.lib.mlkc.dependencies.stores.rights.IRightsStore
import com.evdarix.lib.mlkc.dependencies.stores.rights.RightsStore
import com.evdarix.lib.mlkc.model.authentication.IAuthConfiguration
import com.evdarix.lib.mlkc.model.authentication.LoginMethod
import com.evdarix.networking.IApiConfiguration
import com.evdarix.networking.v5.api.client.ApiV5RestClient
import com.evdarix.networking.v5.api.client.AuthV5RestClient
import com.evdarix.networking.v5.api.service.AuthService
import com.evdarix.networking.v5.api.service.MemberService
import com.evdarix.networking.v5.api.service.RightsService
import com.evdarix.networking.v5.repository.CredentialsV5Repository
import com.evdarix.networking.v5.repository.ICredentialsRepository
import com.evdarix.networking.v5.store.CredentialsStore
import com.evdarix.networking.v5.store.ICredentialsStore

import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * Each DIModule builds its own set of stores and subjects, so a second instance would not share
 * events or cached stores with the first.
 */
class DIModule(
    val context: Context,
    val kcContext: KCContext,
    val appInfoConfiguration: IAppInfoConfiguration,
    val apiConfiguration: IApiConfiguration,
    val authConfiguration: IAuthConfiguration,
    val refreshConfiguration: RefreshConfiguration
) {
    /*
     * Operationstatus
     */

    val operationStatusSubject: PublishSubject<EventOperation> = PublishSubject.create()

    /*
     * Gson
     */

    val gson = GsonBuilder()
        .disableHtmlEscaping()
        .create()

    /*
     * Shared preferences
     */

    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /*
     * Logout
     */

    val logoutSubject: Subject<Boolean> = PublishSubject.create()

    /*
     * Credential
     */

    val credentialsStore: ICredentialsStore by lazy {
        // Built on first read, and this one instance is handed to credentialsRepository,
        // loginRepository and refreshRepository.
        CredentialsStore(gson, sharedPreferences)
    }

    /*
     * Feeds/Articles
     */

    var feedStore: IFeedsStore = KCFeedsStore()

    /**
     * Both stores are vars, but feedsManager takes feedStore's value during construction and
     * articlesManager takes articlesStore's value on its first read, so reassigning a store later
     * does not change the store those managers already hold.
     */
    var articlesStore: IArticlesStore = KCArticlesStore()

    /*
     * Member
     */

    val memberStore: IMemberStore by lazy {
        // Reads dateManager, which is declared further down; this only works because both
        // properties are lazy, so dateManager is built here on demand.
        MemberStore(sharedPreferences, dateManager)
    }

    /*
     * Rights
     */

    val rightsStore: IRightsStore by lazy {
        RightsStore(sharedPreferences, dateManager)
    }

    /*
     * V5
     */

    val authV5Service: AuthV5RestClient by lazy {
        AuthV5RestClient(
            gson,
            appInfoConfiguration,
            apiConfiguration
        )
    }

    /**
     * Needs credentialsRepository, so the first read of this client builds credentialsRepository,
     * which in turn builds authService and authV5Service; nothing in that chain reads
     * apiV5RestClient back, so there is no cycle.
     */
    val apiV5RestClient: ApiV5RestClient by lazy {
        ApiV5RestClient(
            gson,
            appInfoConfiguration,
            apiConfiguration,
            credentialsRepository
        )
    }

    /** Service that manager authentication operations */
    val authService: AuthService by lazy {
        // Authentication uses authV5Service, which is built without credentialsRepository, unlike
        // the member and rights services that come from apiV5RestClient.
        authV5Service.authenticateService
    }

    /** Service that manager member operations */
    val memberService: MemberService by lazy {
        apiV5RestClient.memberService
    }

    /** Service that manager rights operations */
    val rightsService: RightsService by lazy {
        apiV5RestClient.rightsService
    }

    /*
     * Time manager
     */

    val dateManager: IDateManager by lazy {
        DateManager()
    }

    /*
     * Generic managers
     */

    val preferencesManager: PreferencesManager =
        KCSharedPreferencesManager(context)

    /**
     * Unlike preferencesManager, which receives the given context, this receives the application
     * context.
     */
    val trackingManager: ITrackingManager =
        KCTrackingManager(context.applicationContext)

    val articlesManager: IArticlesManager by lazy {
        KCArticlesManager(articlesStore, feedsManager)
    }

    /**
     * Eager, although the lazy articlesManager above reads it; no eager initializer reads
     * articlesManager, so by its first read this property is set, and replacing feedsManager
     * afterwards does not change the manager articlesManager already holds.
     */
    var feedsManager: IFeedsManager =
        KCFeedsManager(feedStore, refreshConfiguration.rssToExecuteOnRSSDisplay)

    /*
     * Credentials repository
     */

    val credentialsRepository: ICredentialsRepository by lazy {
        // Gets the same logoutSubject instance as loginRepository, so both work on one stream of
        // logout events.
        CredentialsV5Repository(
            apiConfiguration,
            authService,
            credentialsStore,
            dateManager,
            logoutSubject,
            kcContext
        )
    }

    /*
     * Login repository
     */

    val loginRepository: ILoginRepository by lazy {
        // RemoteV4Repository is passed without being constructed, so every holder shares that one
        // object. Reading loginRepository also builds memberRepository and rightsRepository, and
        // through them the V5 clients when a V5 login method is configured.
        LoginRepository(
            logoutSubject,
            authConfiguration,
            credentialsStore,
            memberStore,
            RemoteV4Repository,
            memberRepository,
            rightsRepository
        )
    }

    /*
     * Member repository
     */

    val memberRepository: IMemberRepository by lazy {
        // Only OAUTH2_V5 and LOGIN_PASSWORD_V5 choose V5, and every other login method gets V4.
        // For example, a LOGIN_PASSWORD_V5 configuration gives MemberV5Repository, whose
        // memberService read builds apiV5RestClient and credentialsRepository.
        if (authConfiguration.loginMethod == LoginMethod.OAUTH2_V5 || authConfiguration.loginMethod == LoginMethod.LOGIN_PASSWORD_V5) {
            MemberV5Repository(dateManager, memberService, memberStore)
        } else {
            // Receives the module itself, so this repository can reach any property here, and
            // reading a lazy one from it builds that property on demand.
            MemberV4Repository(apiConfiguration, this, kcContext, memberStore, dateManager)
        }
    }

    /*
     * Rights repository
     */

    val rightsRepository: IRightsRepository by lazy {
        // Uses the same two-method test as memberRepository; changing one condition without the
        // other would pair a V5 member repository with a V4 rights repository.
        if (authConfiguration.loginMethod == LoginMethod.OAUTH2_V5 || authConfiguration.loginMethod == LoginMethod.LOGIN_PASSWORD_V5) {
            // The only place in this module that receives operationStatusSubject; being a
            // PublishSubject, it delivers only the events emitted after a subscriber has joined.
            RightsV5Repository(
                kcContext,
                apiConfiguration,
                rightsService,
                rightsStore,
                memberStore,
                dateManager,
                operationStatusSubject
            )
        } else {
            RightsV4Repository(kcContext, apiConfiguration, rightsStore, dateManager)
        }
    }

    /*
     * Catalog repository
     */
    val catalogRepository: ICatalogRepository =
        CatalogRepository(apiConfiguration, kcContext)

    /*
     * Push repository
     */
    val pushRepository: IPushRepository =
        PushRepository(apiConfiguration, kcContext, sharedPreferences)

    /*
     * Statistic repository
     */
    val statsRepository: IStatsRepository =
        StatsRepository(apiConfiguration, kcContext)

    /*
     * Refresh repository
     */

    val refreshRepository: RefreshRepository by lazy {
        // Reading this forces memberRepository and rightsRepository and so the chosen V4 or V5
        // chain, and it shares sharedPreferences, feedsManager and credentialsStore with the other
        // holders of those instances.
        RefreshRepository(
            memberRepository,
            rightsRepository,
            kcContext,
            refreshConfiguration,
            catalogRepository,
            sharedPreferences,
            feedsManager,
            credentialsStore
        )
    }

}
