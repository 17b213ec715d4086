/*
 * Supplies one magazine app's fixed settings to the KSConfiguration base: contact and about text,
 * logos, version, colours, and kiosk, member, reader, push and RSS switches. Most members return
 * constants. A few build helper configuration objects, some of them from mContext. The two
 * carousel methods pick a URL from kioskDisplayMode() and otherwise fall back to the base class.
 * RSS display work goes to MainRssObject with this configuration as its argument, and the Piano
 * tracking values come from PianoConfiguration.
 */
package com.evdarix.app.generated

import android.content.Context
import android.graphics.Color

import com.evdarix.app.generated.tracking.PianoConfiguration
import com.evdarix.app.model.configuration.AppApiConfiguration
import com.evdarix.app.model.configuration.AppAuthConfiguration
import com.evdarix.app.model.configuration.AppFirebaseDLConfiguration
import com.evdarix.app.model.configuration.AppLegalConfiguration
import com.evdarix.app.model.configuration.ArticleFeedConfiguration
import com.evdarix.app.model.tracking.AppXitiConfiguration
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.FeedSource
import com.evdarix.lib.mlkc.model.KCCategory
import com.evdarix.lib.mlkc.model.feed.KCFeedArticle
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.config.tracking.IPianoConfiguration
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.rssfeed.MainRssObject
import com.evdarix.standalone.app.dossierfamilialmagazine.R

/**
 * Declared abstract, so it is never instantiated itself; a subclass supplies the object and can
 * override any value set here.
 */
abstract class BaseConfiguration: KSConfiguration() {

    override fun aboutContactSupportReceiver() = "contact@magazine.example"

    /**
     * Color.parseColor turns the hex string into an ARGB Int, and a malformed string would throw
     * IllegalArgumentException when this method is called.
     */
    override fun aboutLogoBackgroundColor(ctx: Context) = Color.parseColor("#fafafa")

    override fun aboutText(ctx: Context) = "Droits, démarches, argent : Le Guide Malin est le nouveau média conçu par des journalistes et des experts, qui répond à toutes vos questions du quotidien. Nos experts vous accompagnent pour faciliter vos démarches et vos projets, connaître vos droits et économiser de l’argent.\nDécouvrez notre notre magazine mensuel, en version numérique (12 numéros par an, dont 4 guides thématiques).\n- https://www.magazine.example \n- Contact: contact@magazine.example."

    override fun appIdentifier(): String = "DossierFamilialMagazine"

    override fun appLogoImage(): Int = R.drawable.app_logo

    override fun appLogoImageDark(): Int = R.drawable.app_logo_light

    override fun appLogoImageLight(): Int = R.drawable.app_logo_light

    override fun appVersion() = "1.7.0"

    /**
     * Returned as an Int, while appVersion is a String, so the two are compared or displayed
     * differently by their callers.
     */
    override fun appBuildNumber() = 20251003

    override fun deepLinksPrefix(): String = "evdarix+"

    override fun feedSourceList(): Array<FeedSource> {
        // The array holds exactly one FeedSource, built from a label and an XML download URL; more
        // sources mean more array entries.
        return arrayOf(FeedSource(
            "actualité",
            "https://seafile.vendor.example/d/e3624385a1/files/?p=/876451-video.xml&dl=1"
        ))
    }

    /**
     * A new PianoConfiguration is created on every call and is never null here, even though the
     * return type allows null.
     */
    override fun getPianoConfiguration(): IPianoConfiguration? = PianoConfiguration()

    override fun initApiConfiguration() = AppApiConfiguration()

    override fun initArticleFeedConfiguration() = ArticleFeedConfiguration()

    /**
     * Auth, legal and Xiti configurations are built from mContext, unlike the API, article feed
     * and Firebase DL ones, which take no arguments.
     */
    override fun initAuthConfiguration() = AppAuthConfiguration(mContext)

    override fun initFirebaseDLConfiguration() = AppFirebaseDLConfiguration()

    override fun initLegalConfiguration() = AppLegalConfiguration(mContext)

    override fun initXitiConfiguration() = AppXitiConfiguration(mContext)

    override fun isSentryEnabled() = false

    override fun kioskBasicAuth() = "Y29tLm1pbGlicmlzLmRvc3NpZXJfZmFtaWxpYWwuYW5kcm9pZDphY18wdlAyQQ=="

    override fun kioskEnablePreview() = true

    override fun kioskEnableSummary() = true

    override fun kioskIssuesByVersion() = 52

    override fun kioskPointOfSaleMID() = "YOUR_KIOSK_POINT_OF_SALE_MID"

    override fun kioskTitle(ctx: Context) = "Le Guide Malin"

    override fun licensePublicKey() = "MIIBIjANBgkqhkiG9w0KNKPNBCCKAJ9LSIHHBjPJOGJEfEjNg/aBXMnEcnJt4y3HNZkms2IyNbiTAhk5+p3pYR7E047ax2D3rM/dfkG2G2MtFGxi01dRj+dFEfh+xVcmUKOwCMEpRVcX0h5+hlDQY7C1yUZGLHrQGkfdWW5qBIqmQA7IIVTJsJP1rvKdSup8OrekAG7c4Mx/pW+UscZTkUvbx976HupGX2X//f60htI0pHq9xm3iGb/asPP7rh+NRoeBysLHTseGmR5KbfSzE/vRvUZA1UkTUTrC1zCn7MU3TBYXNOiTDtKae0kWDLIrUi1OJlRKdObo9FeEevvdplm0dUDgGl6fOJMZKyF5hb6rjI2fHatkzilemlZ3OOnmweUDUNCO"

    override fun marketingCarouselViewSourceUrlForCatalog(): String? {
        // The catalog uses the fixed carousel JSON only when kioskDisplayMode() returns 1; any
        // other mode, for example 0, gets the base class value.
        if (kioskDisplayMode() == 1) {
            return "https://static.vendor.example/carousel/publisher/carousels/Magazine-Android.json"
        }
        return super.marketingCarouselViewSourceUrlForCatalog()
    }

    override fun marketingCarouselViewSourceUrlForCategory(category: KCCategory?): String? {
        // This is the reverse of the catalog rule: any category, null included, gets the same URL
        // only in mode 0. So mode 0 shows the fixed carousel on categories and mode 1 on the
        // catalog.
        if (kioskDisplayMode() == 0) {
            return "https://static.vendor.example/carousel/publisher/carousels/Magazine-Android.json"
        }
        return super.marketingCarouselViewSourceUrlForCategory(category)
    }

    override fun memberEnableAuthentication() = true

    override fun memberManageAccountURL() = "https://www.magazine.example/espace-abonne/delete/account?webview=1"

    override fun memberUserDatabaseMID() = "YOUR_MEMBER_USER_DATABASE_MID"

    override fun navigationTintColor(ctx: Context) = Color.parseColor("#ffffff")

    /**
     * Same value as themeMainTintColor, but the two are separate literals, so changing one leaves
     * the other as it is.
     */
    override fun navigationTintColorComplement() = Color.parseColor("#ea5a0b")

    override fun pushEnableNotifications() = true

    override fun pushNotificationIcon() = R.drawable.push_small_icon

    override fun readerIsFaceCropEnabled() = true

    override fun readerIsPagePrintEnabled() = false

    override fun readerIsSummaryImagesEnabled() = true

    override fun readerIsTextToSpeechEnabled() = true

    override fun rssEnabled() = true

    /**
     * Returns false for every article and activity, whatever the article holds.
     */
    override fun rssOpenWebView(article: KCFeedArticle, activity: KSRootActivity) = false

    /**
     * The Runnable is built by MainRssObject from this configuration and the given context, so the
     * RSS display behaviour is defined there.
     */
    override fun rssToExecuteOnRSSDisplay(kcContext: KCContext): Runnable {
        return MainRssObject.rssToExecuteOnRSSDisplay(this, kcContext)
    }

    override fun searchInEditionEnabled() = true

    override fun themeMainTintColor(ctx: Context) = Color.parseColor("#ea5a0b")

    override fun tutorialEnabled() = true

    override fun urbanAirshipEnabled() = true

}
