/*
 * Forwards app events to Piano Analytics and keeps Piano's privacy mode in step with two user
 * preferences. init sets up the Piano SDK from the optional configuration, then subscribes to the
 * preferences; each new pair of values goes through configurePrivacyMode. onTrackEvent maps each
 * recognised KSEvent to an Event, using the extractor to pull release, issue, title, article or
 * page data and the formatter to turn it into strings, then passes the result to send. send drops
 * nulls and any event equal to the last one sent, so lastEvent is state shared across calls. init
 * is expected to run first, because it is what calls PianoAnalytics.init, whose instance send and
 * configurePrivacyMode then use.
 */
package com.evdarix.mlks.piano

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager
import com.evdarix.lib.mlkc.dependencies.managers.tracking.ITrackingService
import com.evdarix.lib.mlkc.model.consents.ConsentsType
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.config.tracking.IPianoConfiguration
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.piano.impl.DefaultPianoEventDataExtractor
import com.evdarix.mlks.piano.impl.DefaultPianoEventDataFormatter
import io.piano.android.analytics.Configuration
import io.piano.android.analytics.PianoAnalytics
import io.piano.android.analytics.model.PrivacyMode
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

open class PianoTracker @JvmOverloads constructor(val configuration: IPianoConfiguration?, private val eventDataExtractor: PianoEventDataExtractor = DefaultPianoEventDataExtractor(), private val eventDataFormatter: PianoEventDataFormatter = DefaultPianoEventDataFormatter()) : ITrackingService {

    companion object {
        /**
         * Resolved from PianoTracker::class, so a subclass still logs under this name.
         */
        private val TAG: String = PianoTracker::class.java.simpleName
    }

    /**
     * Last event actually handed to Piano, which send compares against to skip consecutive
     * duplicates. Only send writes it, and a null event never replaces it.
     */
    private var lastEvent: Event? = null

    /** Keeps the preference listeners alive: SharedPreferences holds them weakly. */
    private var preferencesSubscription: Disposable? = null

    /**
     * The Piano Configuration is built only when configuration is present, with EXEMPT as its
     * default privacy mode when exempt mode is configured and OPTOUT otherwise. observePreferences
     * then sets the current mode from the stored preferences.
     */
    override fun init(application: Application) {
        configuration?.let {
            val config = Configuration.Builder(it.pianoCollectDomain(), it.pianoSite())
                .defaultPrivacyMode(if(it.pianoUseExemptMode()) PrivacyMode.EXEMPT else PrivacyMode.OPTOUT)
                .build()

            PianoAnalytics.init(application, config)
        }

        // The cast requires the Application to be a KSApplication, otherwise a ClassCastException
        // is thrown here. Preference observation starts even when configuration is null.
        observePreferences(application as KSApplication)
    }

    private fun observePreferences(application: KSApplication) {
        with(application.dependencies.preferencesManager) {
            // combineLatest emits once both observables have produced a value, then again on every
            // change of either, so configurePrivacyMode always runs with the latest pair. False
            // and true are passed as the default values for analytics and exempted cookies.
            preferencesSubscription = Observable.combineLatest(
                this.observe(PreferencesManager.KEY.ANALYTICS_ENABLED, false),
                this.observe(PreferencesManager.KEY.EXEMPTED_COOKIES_ENABLED, true)
            ) { isAnalyticsEnabled: Boolean, isExemptEnabled: Boolean ->

                // Apply the Piano privacy mode matching the current preferences
                configuration?.pianoUseExemptMode().let { isExemptModeEnabled ->
                    configurePrivacyMode(isExemptModeEnabled ?: false, isAnalyticsEnabled, isExemptEnabled)

                    // The safe call gives null when configuration is null, and that becomes false
                    // above. The Boolean produced here is only logged by onNext; the privacy
                    // change is the side effect before it.
                    isAnalyticsEnabled && isExemptEnabled
                }

            }.subscribe(
                { Log.d(TAG,"init: combineLatest: onNext: isAnalyticsEnabled && isExemptEnabled: $it") },
                { Log.e(TAG,"init: combineLatest: error: ${it.message}"); it.printStackTrace() }
            )
        }
    }

    /**
     * Maps the flags onto a Piano privacy mode. With exempt mode on, both true gives OPTIN,
     * exempted alone gives EXEMPT, and anything else gives OPTOUT, including analytics true with
     * exempted false. With exempt mode off only analytics counts: true gives OPTIN, false gives
     * OPTOUT, and exempted is ignored.
     */
    private fun configurePrivacyMode(isExemptModeEnabled: Boolean, analytics: Boolean, exempted: Boolean) {

        if (isExemptModeEnabled) {
            Log.d(TAG, "configurePrivacyMode: isExemptModeEnabled: analytics: $analytics,  exempted:$exempted")
            when {
                // Branch order matters: the combined case must come before exempted alone, or a
                // user with both flags on would get EXEMPT instead of OPTIN.
                analytics && exempted -> {
                    // enabled
                    PianoAnalytics.getInstance().privacyModesStorage.setCurrentMode(PrivacyMode.OPTIN)
                }
                exempted -> {
                    PianoAnalytics.getInstance().privacyModesStorage.setCurrentMode(PrivacyMode.EXEMPT)
                }
                else -> {
                    // disabled
                    PianoAnalytics.getInstance().privacyModesStorage.setCurrentMode(PrivacyMode.OPTOUT)
                }
            }
        } else {
            Log.d(TAG,"configurePrivacyMode: isConsentsEnabled only")
            when {
                analytics -> {
                    // enabled
                    PianoAnalytics.getInstance().privacyModesStorage.setCurrentMode(PrivacyMode.OPTIN)
                }
                else -> {
                    // disabled
                    PianoAnalytics.getInstance().privacyModesStorage.setCurrentMode(PrivacyMode.OPTOUT)
                }
            }
        }
    }

    /**
     * Non-KSEvent inputs and KSEvent types without a branch below return without touching
     * lastEvent. Branches that need extra data yield null when the extractor finds none, and send
     * then ignores it.
     */
    override fun onTrackEvent(event: Any) {
        if (event !is KSEvent) {
            return
        } else {
            var track: Event? = null
            when (event.event) {
                KSEvent.Event.APP_START -> {
                    track = Event.PageDisplay.AppFirstStart
                }
                KSEvent.Event.APP_RESUME -> {
                    track = Event.PageDisplay.AppOpen
                }

                KSEvent.Event.CORE_FINISH_LOGIN -> {
                    track = Event.ClickAction.Login
                }

                KSEvent.Event.CORE_FINISH_LOGOUT -> {
                    track = Event.ClickAction.Logout
                }

                KSEvent.Event.CORE_START_DOWNLOAD -> {
                    // Download start, download end and reader opening all describe the release
                    // through its parent issue, with the formatter supplying that issue's name and
                    // date strings.
                    track = eventDataExtractor.withRelease(event)?.let {
                        Event.ClickDownload.Start(
                            name = eventDataFormatter.formatIssueName(it.parentIssue),
                            subscribe = eventDataFormatter.formatIssueDate(it.parentIssue)
                        )
                    }
                }
                KSEvent.Event.CORE_FINISH_DOWNLOAD -> {
                    track = eventDataExtractor.withRelease(event)?.let {
                        Event.ClickDownload.End(
                            name = eventDataFormatter.formatIssueName(it.parentIssue),
                            subscribe = eventDataFormatter.formatIssueDate(it.parentIssue)
                        )
                    }
                }

                KSEvent.Event.KIOSK_PRESENT_KIOSK -> {
                    track = Event.PageDisplay.Kiosk
                }

                KSEvent.Event.KIOSK_PRESENT_TITLE -> {
                    // The title goes through formatTitleName only; unlike the issue events, no
                    // date string is attached.
                    track = eventDataExtractor.withTitle(event)?.let {
                        Event.PageDisplay.DisplayTitle(
                            name = eventDataFormatter.formatTitleName(it)
                        )
                    }
                }
                KSEvent.Event.KIOSK_PRESENT_ISSUE -> {
                    track = eventDataExtractor.withIssue(event)?.let {
                        Event.PageDisplay.DisplayIssue(
                            name = eventDataFormatter.formatIssueName(it),
                            subscribe = eventDataFormatter.formatIssueDate(it)
                        )
                    }
                }

                KSEvent.Event.LIBRARY_PRESENT_LOCAL -> {
                    track = Event.PageDisplay.Library
                }
                KSEvent.Event.KIOSK_PRESENT_OFFERS -> {
                    track = Event.PageDisplay.Offers
                }

                KSEvent.Event.CORE_PRESENT_READER -> {
                    track = eventDataExtractor.withRelease(event)?.let {
                        Event.ClickAction.ReaderOpen(
                            name = eventDataFormatter.formatIssueName(it.parentIssue),
                            subscribe = eventDataFormatter.formatIssueDate(it.parentIssue)
                        )
                    }
                }
                KSEvent.Event.READER_CLOSE -> {
                    track = Event.ClickExit.ReaderClose
                }

                KSEvent.Event.CORE_PRESENT_ACCOUNT -> {
                    track = Event.PageDisplay.Account
                }
                KSEvent.Event.CORE_PRESENT_SETTINGS -> {
                    track = Event.PageDisplay.Settings
                }
                KSEvent.Event.TUTO_OPEN -> {
                    track = Event.PageDisplay.Tutorial
                }
                KSEvent.Event.RSS_FEED -> {
                    track = Event.PageDisplay.Feeds
                }

                KSEvent.Event.READER_MOVE_TO_PAGE -> {
                    // The pair holds the release first and the page second. The page goes in
                    // unchanged, while name and date come from the release's parent issue;
                    // READER_READ_PAGE below uses the same shape.
                    track = eventDataExtractor.withReleaseAndPage(event)?.let {
                        Event.PageDisplay.ReaderPage(
                            page = it.second,
                            name = eventDataFormatter.formatIssueName(it.first.parentIssue),
                            subscribe = eventDataFormatter.formatIssueDate(it.first.parentIssue)
                        )
                    }
                }

                KSEvent.Event.READER_OPEN_ARTICLE, KSEvent.Event.READER_SWIPE_ARTICLE -> {
                    // Opening and swiping an article build the same event: the formatted article
                    // becomes the name and the parent issue name becomes the category.
                    track = eventDataExtractor.withReleaseAndArticle(event)?.let {
                        Event.PageDisplay.ReaderArticle(
                            name = eventDataFormatter.formatArticle(it.second),
                            category = eventDataFormatter.formatIssueName(it.first.parentIssue),
                            subscribe = eventDataFormatter.formatIssueDate(it.first.parentIssue),
                        )
                    }
                }

                KSEvent.Event.TTS_STARTED -> {
                    track = eventDataExtractor.withReleaseAndArticle(event)?.let {
                        Event.ClickAction.ReaderTextToSpeech(
                                name = eventDataFormatter.formatArticle(it.second),
                                category = eventDataFormatter.formatIssueName(it.first.parentIssue),
                                subscribe = eventDataFormatter.formatIssueDate(it.first.parentIssue)
                        )
                    }
                }

                KSEvent.Event.READER_OPEN_LINK -> {
                    // For links, videos and slideshows, the second pair element is used as the
                    // name as is, without going through the formatter; only the type differs
                    // between the three branches.
                    track = eventDataExtractor.withReleaseAndLink(event)?.let {
                        Event.ClickAction.ReaderEnrichment(
                            type = Event.ClickAction.ReaderEnrichment.Type.LINK,
                            name = it.second,
                            category = eventDataFormatter.formatIssueName(it.first.parentIssue),
                            subscribe = eventDataFormatter.formatIssueDate(it.first.parentIssue)
                        )
                    }
                }

                KSEvent.Event.READER_OPEN_VIDEO -> {
                    track = eventDataExtractor.withReleaseAndVideo(event)?.let {
                        Event.ClickAction.ReaderEnrichment(
                            type = Event.ClickAction.ReaderEnrichment.Type.VIDEO,
                            name = it.second,
                            category = eventDataFormatter.formatIssueName(it.first.parentIssue),
                            subscribe = eventDataFormatter.formatIssueDate(it.first.parentIssue)
                        )
                    }
                }

                KSEvent.Event.READER_OPEN_SLIDESHOW -> {
                    track = eventDataExtractor.withReleaseAndSlideshow(event)?.let {
                        Event.ClickAction.ReaderEnrichment(
                            type = Event.ClickAction.ReaderEnrichment.Type.SLIDESHOW,
                            name = it.second,
                            category = eventDataFormatter.formatIssueName(it.first.parentIssue),
                            subscribe = eventDataFormatter.formatIssueDate(it.first.parentIssue)
                        )
                    }
                }

                KSEvent.Event.READER_READ_PAGE -> {
                    track = eventDataExtractor.withReleaseAndPage(event)?.let {
                        Event.PageDisplay.ReaderPageRead(
                            page = it.second,
                            name = eventDataFormatter.formatIssueName(it.first.parentIssue),
                            subscribe = eventDataFormatter.formatIssueDate(it.first.parentIssue)
                        )
                    }
                }
                else -> {
                    // Unmapped event types leave here, so nothing is sent for them.
                    return
                }
            }

            // let does not filter out null here; send is what discards a null track.
            track.let {
                send(it)
            }
        }
    }

    /**
     * The comparison uses equals, so the same event twice in a row reaches Piano once. For
     * example, two APP_RESUME events with nothing between them send AppOpen only the first time,
     * while any other sent event in between resets this. Being public, it also lets callers push
     * an Event through the same duplicate check.
     */
    fun send(event: Event? = null) {
        if (lastEvent != event) {
            if (event != null) {
                Log.d(TAG, event.toString())
                // lastEvent is set only after sendEvents returns, so if that call throws, the
                // event is not recorded as sent.
                PianoAnalytics.getInstance().sendEvents(event.toPianoEvent())
                lastEvent = event
            }
        }
    }

    /**
     * The activity lifecycle callbacks below are empty; tracking in this class goes only through
     * onTrackEvent.
     */
    override fun onStart(activity: Activity) {
    }

    override fun onPause(activity: Activity) {
    }

    override fun onResume(activity: Activity) {
    }

    override fun onStop(activity: Activity) {
    }

    override fun onDestroy(activity: Activity) {
    }

    override fun onCreate(activity: Activity) {
    }

    override fun onNewIntent(activity: Activity, intent: Intent) {
    }

    /**
     * Does nothing; in this class the privacy mode changes only through the preference stream set
     * up in observePreferences.
     */
    override fun onConsentsChanged(consentType: ConsentsType, newState: Boolean) {
    }
}
