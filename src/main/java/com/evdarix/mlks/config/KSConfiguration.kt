/*
 * Holds the switches, sizes, colours and texts the kiosk reads, as open defaults plus abstract
 * members an app subclass must supply. Each sub-configuration comes from its init function the
 * first time the matching property is read, and is then cached. initRefreshConfiguration builds
 * the refresh settings from rssToExecuteOnRSSDisplay, the catalogue carousel URL and the
 * lazy-loading switch. Many defaults chain to others, so overriding themeMainTextColor,
 * themeMainBackgroundColor or themeMainTintColor also moves the defaults built on them. Sizes
 * given in dp go through the private dp helper.
 */
package com.evdarix.mlks.config

import com.evdarix.mlks.models.KSOffersMarketingItem
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import androidx.core.app.ShareCompat
import com.evdarix.lib.mlkc.config.IAppInfoConfiguration
import com.evdarix.lib.mlkc.config.RefreshConfiguration
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.FeedSource
import com.evdarix.lib.mlkc.model.KCCategory
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.model.authentication.IAuthConfiguration
import com.evdarix.lib.mlkc.model.feed.KCFeed
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.mlks.config.menu.KSMenuConfiguration
import com.evdarix.mlks.config.tracking.IPianoConfiguration
import com.evdarix.mlks.config.tracking.IXitiConfiguration
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.core.utilities.KSDateFormatter
import com.evdarix.mlks.module.home.HomeContract
import com.evdarix.mlks.module.home.models.HomeMenuItemModel
import com.evdarix.networking.IApiConfiguration
import java.net.URI

/**
 * The kiosk's settings. An app's configuration overrides what differs from these defaults. The
 * application sets mContext before anything reads the lazy sub-configurations, whose initialisers
 * may use it.
 */
abstract class KSConfiguration : IAppInfoConfiguration {

    /**
     * Reading it before assignment throws UninitializedPropertyAccessException, including from
     * inside a lazy initialiser that runs too early.
     */
    lateinit var mContext: Context

    /**
     * Kotlin's default lazy is synchronized: the init function runs once, on first read, and its
     * result is reused; if it throws, nothing is cached and the next read calls it again.
     */
    val menu: KSMenuConfiguration by lazy { initMenuConfiguration() }
    val apiConfiguration: IApiConfiguration by lazy { initApiConfiguration() }
    val authConfiguration: IAuthConfiguration by lazy { initAuthConfiguration() }
    val legalConfiguration: ILegalConfiguration by lazy { initLegalConfiguration() }
    val articleFeedConfiguration: IArticleFeedConfiguration by lazy { initArticleFeedConfiguration() }
    val firebaseDLConfiguration: IFirebaseDLConfiguration by lazy { initFirebaseDLConfiguration() }
    val xitiConfiguration: IXitiConfiguration by lazy { initXitiConfiguration() }

    override fun isDebug(): Boolean = false

    // Sub-configurations
    open fun initMenuConfiguration(): KSMenuConfiguration = KSMenuConfiguration(this)
    /**
     * Unlike the menu, which defaults to a KSMenuConfiguration built on this object, these
     * sub-configurations have no default.
     */
    abstract fun initApiConfiguration(): IApiConfiguration
    abstract fun initAuthConfiguration(): IAuthConfiguration
    abstract fun initLegalConfiguration(): ILegalConfiguration
    abstract fun initArticleFeedConfiguration(): IArticleFeedConfiguration
    abstract fun initFirebaseDLConfiguration(): IFirebaseDLConfiguration
    abstract fun initXitiConfiguration(): IXitiConfiguration
    /**
     * Called each time rather than cached in a lazy property, and may return null.
     */
    abstract fun getPianoConfiguration(): IPianoConfiguration?

    /**
     * What the periodic refresh of the data layer needs from the configuration.
     */
    open fun initRefreshConfiguration(kcContext: KCContext): RefreshConfiguration = RefreshConfiguration(
        rssToExecuteOnRSSDisplay = rssToExecuteOnRSSDisplay(kcContext),
        carouselUrl = marketingCarouselViewSourceUrlForCatalog(),
        tagCmsUrl = null,
        lazyLoadingEnabled = kioskEnableLazyLoading(),
        shouldShowAutoDownloadLastIssueTitlePicker = false
    )

    // App
    abstract fun aboutContactSupportReceiver(): String?
    abstract fun aboutLogoBackgroundColor(ctx: Context): Int
    abstract fun aboutText(ctx: Context): String
    abstract fun appIdentifier(): String
    abstract fun appLogoImage(): Int
    abstract fun appLogoImageDark(): Int
    abstract fun appLogoImageLight(): Int
    abstract fun appVersion(): String
    abstract fun appBuildNumber(): Int
    abstract fun deepLinksPrefix(): String
    abstract fun isSentryEnabled(): Boolean
    /**
     * ApplicationModule provides this to injection as an unqualified String, so a second String
     * binding in the same component would conflict with it.
     */
    abstract fun licensePublicKey(): String
    abstract fun urbanAirshipEnabled(): Boolean
    abstract fun pushEnableNotifications(): Boolean
    abstract fun pushNotificationIcon(): Int
    abstract fun tutorialEnabled(): Boolean
    open fun isConsentEnabled(): Boolean = true
    open fun settingsPanelEnabled(): Boolean = false
    open fun offersEnabled(): Boolean = true
    open fun updateIdfa(activity: KSRootActivity) {}

    /**
     * Lets an app handle a deep link itself; true means it was handled.
     */
    open fun deepLink(activity: KSRootActivity, uri: URI): Boolean = false

    /**
     * Called for DYNAMIC menu items, which only the app knows how to open.
     */
    open fun onCustomNavigationClicked(menuItem: HomeMenuItemModel, navigation: HomeContract.Navigation) {}

    // Menus
    open fun newsUrl(): String? = null
    open fun newsUrlBrowser(): String? = null
    open fun newsApp(): String? = null

    // Kiosk
    abstract fun kioskBasicAuth(): String
    abstract fun kioskEnablePreview(): Boolean
    abstract fun kioskEnableSummary(): Boolean
    abstract fun kioskIssuesByVersion(): Int
    abstract fun kioskPointOfSaleMID(): String
    abstract fun kioskTitle(ctx: Context): String
    open fun kioskBusinessMID(): String? = null
    open fun kioskDisplayMode(): Int = 0
    /**
     * Purchase restore and purchases stay off unless an app enables them.
     */
    open fun kioskAllowPurchasesRestore(): Boolean = false
    open fun kioskContainsPurchases(): Boolean = false
    open fun kioskEnableAccountSelection(): Boolean = false
    /**
     * initRefreshConfiguration passes this on as lazyLoadingEnabled.
     */
    open fun kioskEnableLazyLoading(): Boolean = false
    open fun kioskEnablePaging(): Boolean = false
    open fun kioskEnableBlurredBackground(): Boolean = false
    open fun kioskBlurredBackgroundPlaceHolderColor(): Int = Color.LTGRAY
    /** Milliseconds between two automatic refreshes of the kiosk. */
    open fun kioskAutoRefreshTimeInterval(): Long = 5 * 60 * 1000L
    open fun libraryEnableMyPurchase(): Boolean = false
    /**
     * A category without a name gives an empty string rather than null.
     */
    open fun categoryName(category: KCCategory): String = category.name ?: ""
    /**
     * By default every position and category gets themeMainBackgroundColor, so overriding that
     * colour changes these cells too.
     */
    open fun catalogCategoryBackgroundColor(position: Int, category: KCCategory?): Int = themeMainBackgroundColor()
    /**
     * At density 2.0 the 120 dp width becomes 240 pixels; the widths and heights below scale the
     * same way.
     */
    open fun catalogCategoryCellWidth(ctx: Context): Int = dp(ctx, 120f)
    open fun catalogCategoryHeight(ctx: Context): Int = dp(ctx, 220f)
    open fun issueViewCellWidth(ctx: Context): Int = dp(ctx, 150f)
    open fun issueViewCellHeight(ctx: Context): Int = dp(ctx, 260f)
    open fun frontIssueViewHeight(ctx: Context): Int = dp(ctx, 320f)
    /**
     * Both front-issue colours follow themeMainTextColor unless they are overridden themselves.
     */
    open fun frontIssueColor(): Int = themeMainTextColor()
    open fun frontIssueFontSize(): Float = 14f
    open fun frontIssueFontFace(ctx: Context): Typeface? = null
    open fun frontIssueTitleColor(): Int = themeMainTextColor()
    open fun frontIssueTitleFontSize(ctx: Context): Float = 18f
    open fun frontIssueTitleFontFace(): Typeface? = null
    /**
     * Passed through from the model, so an issue or title without a name gives null.
     */
    open fun frontIssueTextForIssue(issue: KCIssue): String? = issue.name
    open fun frontIssueTitleTextForTitle(title: KCTitle): String? = title.name
    /**
     * initRefreshConfiguration also reads this as carouselUrl, so the catalogue carousel and the
     * refresh settings use the same value.
     */
    open fun marketingCarouselViewSourceUrlForCatalog(): String? = null
    open fun marketingCarouselViewSourceUrlForCategory(category: KCCategory?): String? = null
    open fun marketingViewShowedOnlyIfNotLogged(): Boolean = false
    /** The view above the catalogue / a category's titles; none by default. */
    open fun marketingViewForCatalog(activity: KSRootActivity): View? = null
    open fun marketingViewForCategory(activity: KSRootActivity, category: KCCategory?): View? = null
    /**
     * The heights default to 0, matching the null marketing views above.
     */
    open fun marketingViewHeightForCatalog(ctx: Context): Int = 0
    open fun marketingViewHeightForCategory(ctx: Context, category: KCCategory?): Int = 0
    /** Adds a banner to the kiosk's home screen if the app has one; none by default. */
    open fun showHomeBannerIfNeeded(rootView: View, activity: KSRootActivity) {}
    open fun searchInEditionEnabled(): Boolean = false
    open fun searchArticleSuggestionsLimit(): Int = 5

    // Member
    abstract fun memberEnableAuthentication(): Boolean

    /** The marketing items shown above the offers; none by default. */
    open fun marketingOffersItems(context: Context): ArrayList<KSOffersMarketingItem> = arrayListOf()
    /**
     * Abstract but nullable, so every app must implement it and can still return no URL.
     */
    abstract fun memberManageAccountURL(): String?
    abstract fun memberUserDatabaseMID(): String
    open fun memberWebAuthUrl(): String? = null
    open fun memberDisplayedInfos(): Map<String, String>? = null
    open fun memberInfoForKeyPath(keyPath: String): String? = null
    open fun memberLoginContactButton(): Boolean = false
    open fun memberLoginFaqUrl(): String? = null
    open fun memberExternalAccountURL(): String? = null
    open fun memberExternalAccountButtonEnabled(): Boolean = false
    open fun memberExternalAccountButtonText(ctx: Context): String? = null
    /**
     * These return empty text instead of null, unlike the nullable URL and button settings around
     * them.
     */
    open fun memberExternalAccountMessage(ctx: Context): String = ""
    open fun memberExternalAccountTitle(ctx: Context): String = ""
    open fun memberExternalAccountManagementUrl(): String? = null
    open fun memberExternalAccountManagementTitle(): String? = null
    open fun memberExternalAccountManagementMessage(): String? = null
    open fun memberExternalAccountManagementButtonText(): String? = null

    // Reader
    abstract fun readerIsFaceCropEnabled(): Boolean
    abstract fun readerIsPagePrintEnabled(): Boolean
    abstract fun readerIsSummaryImagesEnabled(): Boolean
    abstract fun readerIsTextToSpeechEnabled(): Boolean
    /**
     * Summary defaults on, while the other open reader options here default to off or to null.
     */
    open fun readerIsSummaryEnabled(): Boolean = true
    open fun readerTutorialEnabled(): Boolean = false
    open fun readerEnableSharing(): Boolean = false
    open fun readerEnableArticleListening(): Boolean = false
    open fun readerIssuePageReadAfter(): Int? = null
    open fun isReaderDoublePageMode(): Boolean = false
    open fun isReaderLandscapeOnly(): Boolean = false
    open fun shouldShowLogoOnTopBar(): Boolean = false
    open fun sharingKioskBaseURL(): String? = null
    open fun textToSpeechPreferredLanguage(): String? = null

    // RSS
    abstract fun rssEnabled(): Boolean
    abstract fun feedSourceList(): Array<FeedSource>
    /**
     * initRefreshConfiguration calls this on each build, so each RefreshConfiguration holds the
     * Runnable returned at that moment.
     */
    abstract fun rssToExecuteOnRSSDisplay(kcContext: KCContext): Runnable

    /**
     * Returns null when it pushed a screen itself, false when the article opens normally.
     */
    open fun rssOpenWebView(article: KCFeedArticle, activity: KSRootActivity): Boolean? = false

    /** The article's source line: the title of its feed. */
    open fun rssExtractArticleSource(article: KCFeedArticle): String = article.feed?.title ?: ""

    /**
     * A missing publicationDate gives an empty string; otherwise the shared KSDateFormatter
     * formats it with the activity.
     */
    open fun rssItemDateText(activity: KSRootActivity, article: KCFeedArticle): String =
        article.publicationDate?.let { KSDateFormatter.getInstance().formatToYesterdayOrToday(activity, it) } ?: ""

    /** Shares the article's title and URL as plain text. */
    open fun rssShareArticle(activity: KSRootActivity, article: KCFeedArticle) {
        // Title and URL go on separate lines and a null one is dropped, so an article with only a
        // title shares just the title, and one with neither shares empty text; a chooser opens
        // each time.
        ShareCompat.IntentBuilder(activity)
            .setSubject(article.title)
            .setText(listOfNotNull(article.title, article.rawContentUrl).joinToString("\n"))
            .setType("text/plain")
            .startChooser()
    }

    /**
     * Passes the feed's title through, which may be null.
     */
    open fun rssTitleForCategory(activity: KSRootActivity, feed: KCFeed): String? = feed.title
    /**
     * Empty text rather than null when no subscribe URL is set.
     */
    open fun rssGetSubscribeUrl(): String = ""

    // Theme
    abstract fun navigationTintColor(ctx: Context): Int
    abstract fun navigationTintColorComplement(): Int
    abstract fun themeMainTintColor(ctx: Context): Int
    /**
     * White background and black text are the base colours that other defaults fall back on.
     */
    open fun themeMainBackgroundColor(): Int = Color.WHITE
    open fun themeMainTextColor(): Int = Color.BLACK
    /**
     * 16 dp of padding and 8 dp of spacing, scaled per device by dp.
     */
    open fun themeDefaultPadding(ctx: Context): Int = dp(ctx, 16f)
    open fun themeDefaultSpacing(ctx: Context): Int = dp(ctx, 8f)
    open fun snackbarCustomBackgroundColor(ctx: Context): Int = Color.WHITE
    /**
     * Falls back to the abstract themeMainTintColor, so an app that only sets its tint also
     * colours primary buttons.
     */
    open fun themePrimaryButtonBackgroundColor(ctx: Context): Int = themeMainTintColor(ctx)
    open fun themePrimaryButtonTextColor(): Int = Color.WHITE
    open fun themePrimaryButtonFontSize(): Float = 16f
    open fun themePrimaryButtonFontFace(ctx: Context): Typeface? = Typeface.DEFAULT_BOLD
    /**
     * The heading colours all follow themeMainTextColor, and the default sizes step down from 24
     * to 20 to 16.
     */
    open fun themeH1Color(): Int = themeMainTextColor()
    open fun themeH1FontSize(): Float = 24f
    open fun themeH1FontFace(ctx: Context): Typeface? = Typeface.DEFAULT_BOLD
    open fun themeH2Color(): Int = themeMainTextColor()
    open fun themeH2FontSize(): Float = 20f
    open fun themeH2FontFace(ctx: Context): Typeface? = Typeface.DEFAULT_BOLD
    open fun themeH3Color(): Int = themeMainTextColor()
    open fun themeH3FontSize(ctx: Context): Float = 16f
    /**
     * Only H3 uses the regular face; the buttons and the two larger headings default to bold.
     */
    open fun themeH3FontFace(ctx: Context): Typeface? = Typeface.DEFAULT

    /**
     * applyDimension multiplies by the display density and toInt truncates, so 120 dp at density
     * 1.33 gives 159 pixels, not 160.
     */
    private fun dp(ctx: Context, value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, ctx.resources.displayMetrics).toInt()
}
