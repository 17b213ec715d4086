/*
 * Runs a background refresh loop for catalog, member and rights data, and answers
 * content-invalidation callbacks from KCContext. start() subscribes refreshCompletable() on the
 * background handler's looper. Each pass runs the gated catalog refresh, then, unless
 * migrationIsRunning is set, refreshes the member and, only after that succeeds, the rights,
 * bridging their callbacks into one Completable. Errors end a pass but are logged (501 excepted)
 * and swallowed so the loop continues, and stop() disposes it. The catalog step fans out to
 * category, term, carousel, tag and feed refreshes and may schedule auto-download fetches.
 */
package com.evdarix.dependencyinjection.repository.refresh

import android.content.SharedPreferences
import com.evdarix.dependencyinjection.manager.KcTitleManager
import com.evdarix.dependencyinjection.manager.KcVersionManager
import com.evdarix.domain.carousel.GetCarouselUseCase
import com.evdarix.lib.mlkc.config.RefreshConfiguration
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.dependencies.managers.IFeedsManager
import com.evdarix.lib.mlkc.dependencies.repository.catalog.ICatalogRepository
import com.evdarix.lib.mlkc.dependencies.repository.member.IMemberRepository
import com.evdarix.lib.mlkc.dependencies.repository.rights.IRightsRepository
import com.evdarix.lib.mlkc.model.KCVersion
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.networking.v5.store.ICredentialsStore
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.util.Date
import java.util.concurrent.TimeUnit

class RefreshRepository(
    val memberRepository: IMemberRepository,
    val rightRepository: IRightsRepository,
    val kcContext: KCContext,
    val refreshConfiguration: RefreshConfiguration,
    val catalogRepository: ICatalogRepository,
    val sharedPreferences: SharedPreferences,
    val feedManager: IFeedsManager,
    val credentialsStore: ICredentialsStore
) : RefreshState(),
    KCContext.InvalidateContentListener {

    /**
     * After stop() has disposed this, anything added later, including a new start() loop, is
     * disposed at once.
     */
    private val disposables = CompositeDisposable()
    val TAG = RefreshRepository::class.java.name

    /**
     * While true, passes still run the catalog check but skip the member and rights refresh.
     */
    var migrationIsRunning = false

    init {
        // Set on the context so its invalidation callbacks reach the overrides below.
        kcContext.refreshListener = this
    }

    fun refreshCatalogIfNeeded() {
        // Both gates return silently, so a pass made offline still goes on to the member and
        // rights refresh.
        if (!canRefresh()) return
        if (!Utils.isConnected(kcContext.androidContext)) return

        catalogRepository.refreshCatalog {
            kcContext.invalidateCategories()
            kcContext.invalidateTerms()

            // Carousel refresh runs on its own IO coroutine and is not awaited, so it can finish
            // after the contents below are refreshed and after updateLastRefresh().
            CoroutineScope(Dispatchers.IO).launch {
                val gcuc = GetCarouselUseCase()
                gcuc.refreshCarousels(kcContext.settings.carouselSourceUrls)
            }
            refreshConfiguration.carouselUrl?.let {
                kcContext.invalidateCarousels()
            }

            if (!refreshConfiguration.tagCmsUrl.isNullOrEmpty()) {
                kcContext.invalidateTags()
            }

            kcContext.refreshInvalidatedContents()
            if (refreshConfiguration.lazyLoadingEnabled) {
                // Hops to the background looper so fetchAutoDownloads() runs there rather than on
                // the thread calling this callback.
                disposables.add(
                    Flowable.just(Object())
                .observeOn(AndroidSchedulers.from(kcContext.backgroundHandler.looper))
                .subscribe { fetchAutoDownloads() }
                )
            }

            feedManager.refreshFeeds()


            updateLastRefresh()
        }
    }

    private fun fetchAutoDownloads() {
        for (title in KcTitleManager.getTitlesForAutoDownload(kcContext, refreshConfiguration.shouldShowAutoDownloadLastIssueTitlePicker)) {
            val version = KcVersionManager.getUserVersion(sharedPreferences, title) ?: continue
            // Fetches only when the version is not already fetching and at least refreshInterval
            // has elapsed since its last fetch, measured against now in milliseconds; with
            // refreshInterval 60000 and a fetch 30000 ms ago, the title is skipped.
            if (KCVersion.getFetchingstate(kcContext, version).value != KCVersion.FetchingState.FETCHING.value &&
                Date().time - KCVersion.getLastFetchTime(kcContext, version) >= refreshInterval
            ) {
                KCVersion.fetchIssues(kcContext, version)
            }
        }
    }

    fun refreshCompletable(): Completable = Completable.defer {
        // Deferred, so each resubscription of the repeat loop in start() runs the catalog check
        // and reads migrationIsRunning again.
        refreshCatalogIfNeeded()
        if (migrationIsRunning) {
            Completable.complete()
        } else {
            Completable.create { emitter ->
                refreshMemberAndRights(emitter)
            }
        }
    }

    private fun refreshMemberAndRights(emitter: CompletableEmitter) {
        memberRepository.refreshMember { result ->
            onMemberRefreshed(emitter, result)
        }
    }

    private fun onMemberRefreshed(emitter: CompletableEmitter, result: Result<Unit>) {
        if (result.isFailure) {
            // A failed member refresh errors the pass, and rights are not refreshed; checkNotNull
            // only satisfies the type, as a failed Result always carries its exception.
            emitter.onError(checkNotNull(result.exceptionOrNull()))
        } else {
            rightRepository.refreshRights { resultRights ->
                onRightsRefreshed(emitter, resultRights)
            }
        }
    }

    private fun onRightsRefreshed(emitter: CompletableEmitter, result: Result<Unit>) {
        if (result.isFailure) {
            emitter.onError(checkNotNull(result.exceptionOrNull()))
        } else {
            emitter.onComplete()
        }
    }

    fun start() {
        // The same refresh is resubscribed 5 seconds after each completion
        disposables.add(
            refreshCompletable()
                .observeOn(AndroidSchedulers.from(kcContext.backgroundHandler.looper))
                .subscribeOn(AndroidSchedulers.from(kcContext.backgroundHandler.looper))
                .doOnError {
                    // 501 errors are not logged, but like every other error they are turned into
                    // completion below, so repeatWhen keeps the loop alive.
                    if (it !is HttpException || it.code() != 501) Log.e(
                        TAG,
                        "refreshFlowable: error: $it"
                    )
                }
                .onErrorComplete()
                .repeatWhen { handler -> handler.delay(5, TimeUnit.SECONDS) }
                .subscribe({ Log.e(TAG, "refreshFlowable: subscribe completed (should never happen)") }, { Log.e(TAG, "refreshFlowable: subscribe error (should never happen) with " + it.message) })
        )
    }

    fun stop() {
        disposables.dispose()
        disposables.clear()
    }

    /**
     * then runs on the main thread, only after the credentials delete completes.
     */
    override fun invalidateDeviceToken(then: () -> Unit) {
        credentialsStore.deleteCredentialsForDevice()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { then() }
    }

    /**
     * Rights are refreshed without invalidating first, unlike in invalidateRights().
     */
    override fun invalidateMainMember() {
        rightRepository.refreshRights()
    }

    override fun invalidateRights() {
        // Invalidated first: a refresh alone skips the server until the last one is 5 minutes old.
        rightRepository.invalidate { rightRepository.refreshRights() }
    }
}
