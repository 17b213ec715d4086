/*
 * Opens the reader screen for one issue release. openReader reads the starting page and two flags
 * from local preferences, then hands everything to startReader. startReader turns the
 * KSConfiguration into a ReaderSettings object and builds an XmlPdfReaderDataSource from it and
 * the release content path. That same data source is wired into the listener, the optional search
 * provider, the page ad repository and the OneReaderActivity intent. When a shared ImageView is
 * given, its transition options and aspect ratio are passed along so the cover animates into the
 * reader.
 */
package com.evdarix.mlks.reader

import android.content.Context
import android.widget.ImageView
import com.evdarix.lib.mlkc.context.RequestContext
import com.evdarix.lib.mlkc.dependencies.managers.PreferencesManager
import com.evdarix.lib.mlkc.dependencies.stores.KCSharedPreferencesManager
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.core.utilities.KSDateFormatter
import com.evdarix.mlks.utils.OneReaderUtils
import com.evdarix.mlks.utils.Utils
import com.evdarix.onereader.data.session.ReaderSettings
import com.evdarix.onereader.feature.OneReaderActivity
import com.evdarix.reader.XmlPdfReaderDataSource
import com.evdarix.reader.advert.EvdaRixPageAdRepository
import com.evdarix.reader.search.EvdaRixSearchProvider
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class ReaderManager(val ksConfiguration: KSConfiguration){

    companion object {
        const val TAG = "ReaderManager"

        fun startReader(
            mConfiguration: KSConfiguration,
            ksRootActivity: KSRootActivity,
            issue: KCIssue,
            release: KCIssueRelease,
            ksEvent: PublishSubject<KSEvent>,
            sharedImageView: ImageView?,
            lastPageIndex: Int,
            faceCropEnabledInDebug: Boolean,
            textToSpeechEnabledInDebug: Boolean
        ) {
            // The three logos are taken from the configuration only when the top bar logo is
            // enabled; otherwise all three are null and the reader receives no logo.
            val (appLogoImage, appLogoImageLight, appLogoImageDark) = if (mConfiguration.shouldShowLogoOnTopBar()) {
                Triple(
                    mConfiguration.appLogoImage(),
                    mConfiguration.appLogoImageLight(),
                    mConfiguration.appLogoImageDark()
                )
            } else {
                Triple(null, null, null)
            }
            // Face crop is on when either the configuration or the faceCropEnabledInDebug argument
            // enables it.
            val faceCropEnabled = mConfiguration.readerIsFaceCropEnabled() || faceCropEnabledInDebug
            // One settings object is shared by the data source and the intent. Text to speech is
            // on if any of three sources enables it. readAfter converts configured seconds to
            // milliseconds, so 5 becomes 5000, while a null setting stays null.
            val readerConfig = ReaderSettings(
                doubleMode = mConfiguration.isReaderDoublePageMode(),
                currentPageNumber = lastPageIndex,
                orderedDate = Utils.getDateFormatWithPeriodicity(issue, KSDateFormatter.getFullFormatter()),
                summaryImagesEnabled = mConfiguration.readerIsSummaryImagesEnabled(),
                sharingEnabled = mConfiguration.readerEnableSharing(),
                sharingKioskBaseUrl = mConfiguration.sharingKioskBaseURL(),
                textToSpeechEnabled = mConfiguration.readerIsTextToSpeechEnabled() || textToSpeechEnabledInDebug || mConfiguration.readerEnableArticleListening(),
                faceCropEnabled = faceCropEnabled,
                isSummaryEnabled = mConfiguration.readerIsSummaryEnabled(),
                landscapeOnly = mConfiguration.isReaderLandscapeOnly(),
                readerTutorialEnabled = mConfiguration.readerTutorialEnabled(),
                evdaRixLogo = appLogoImage,
                evdaRixLogoLight = appLogoImageLight,
                evdaRixLogoDark = appLogoImageDark,
                pagePrintEnabled = mConfiguration.readerIsPagePrintEnabled(),
                readAfter = mConfiguration.readerIssuePageReadAfter()?.let { TimeUnit.SECONDS.toMillis(it.toLong()) },
            )
            // The preferred language is set after construction, before the settings object is
            // handed to the data source.
            readerConfig.textToSpeechPreferredLanguage =
                mConfiguration.textToSpeechPreferredLanguage()
            val readerDataSource = XmlPdfReaderDataSource(readerConfig)
            // The data source is initialised only when the release has a content path; with a null
            // path init is skipped and the uninitialised source is still passed on.
            release.contentPath?.let {
                readerDataSource.init(ksRootActivity, it)
            }

            val listener = OneReaderListener(
                context = ksRootActivity,
                productRepo = readerDataSource,
                issue = issue,
                issueRelease = release,
                ksEvent = ksEvent
            )

            // When search is enabled, the point of sale MID and basic auth come from the
            // configuration; the business MID is optional, as in the app's other API v4 calls.
            val searchProvider = if (mConfiguration.searchInEditionEnabled()) {
                // Both kioskPointOfSaleMID and kioskBasicAuth must be non-null whenever search in
                // edition is enabled, since the !! operator throws otherwise.
                EvdaRixSearchProvider(
                    context = ksRootActivity,
                    issueMid = issue.mid,
                    pointOfSaleMid = mConfiguration.kioskPointOfSaleMID()!!,
                    businessMid = mConfiguration.kioskBusinessMID(),
                    basicAuth = mConfiguration.kioskBasicAuth()!!,
                    dataSource = readerDataSource
                )
            } else {
                null
            }

            var aspectRatio: Float? = null
            val activityOption = if (sharedImageView != null) {
                val option = OneReaderUtils.initActivityOptionCompat(
                    activity = ksRootActivity,
                    sharedImageView = sharedImageView,
                )
                // The ratio is width over height, so a 300 by 400 pixel cover gives 0.75; it stays
                // null when no shared view is given.
                aspectRatio = sharedImageView.width * 1f / sharedImageView.height
                option
            } else {
                null
            }

            // A null activityOption yields a null bundle, so the activity starts without the
            // shared element transition.
            ksRootActivity.startActivity(
                OneReaderActivity.newIntent(
                    context = ksRootActivity,
                    readerSettings = readerConfig,
                    productRepository = readerDataSource,
                    readerListener = listener,
                    pageAdRepository = EvdaRixPageAdRepository(readerDataSource),
                    searchProvider = searchProvider,
                    logger = LogTransformer(),
                    sharedElementImageUrl = KCIssue.coverLarge(issue),
                    sharedElementRatio = aspectRatio,
                ),
                activityOption?.toBundle()
            )
        }

        /**
         * With the defaults, no shared view and no request context mean no transition, and the
         * page comes from preferences.
         */
        fun openReader(
            mConfiguration: KSConfiguration,
            ksRootActivity: KSRootActivity,
            issue: KCIssue,
            release: KCIssueRelease,
            ksEvent: PublishSubject<KSEvent>,
            sharedImageView: ImageView? = null,
            requestContext: RequestContext? = null
        ) {
            // Pages are stored in the prefs_reader_pages file, keyed by the issue mid.
            val prefs = ksRootActivity.getSharedPreferences("prefs_reader_pages", Context.MODE_PRIVATE)
            val kcPrefsManager = KCSharedPreferencesManager(ksRootActivity)
            // Both flags default to false when nothing has been stored under their keys.
            val faceCropEnabledInDebug = kcPrefsManager.getSync(PreferencesManager.KEY.SMART_CROP_ENABLED, false)
            val textToSpeechEnabledInDebug = kcPrefsManager.getSync(PreferencesManager.KEY.TEXT_TO_SPEECH_ENABLED, false)

            // The target page from the request context wins unless it is null or -1; otherwise the
            // stored page for the issue is used, defaulting to 1, so a target of -1 with nothing
            // stored starts at page 1.
            startReader(
                mConfiguration = mConfiguration,
                ksRootActivity = ksRootActivity,
                issue = issue,
                release = release,
                ksEvent = ksEvent,
                sharedImageView = sharedImageView,
                lastPageIndex = requestContext?.readerTargetPage?.takeIf { it != -1 } ?: prefs.getInt(issue.mid, 1),
                faceCropEnabledInDebug = faceCropEnabledInDebug,
                textToSpeechEnabledInDebug = textToSpeechEnabledInDebug
            )
        }
    }
}
