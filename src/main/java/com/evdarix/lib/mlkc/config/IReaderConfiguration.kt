package com.evdarix.lib.mlkc.config

import android.content.Context

/**
 * Members without a body must be supplied by every implementation. The others default to off
 * (false) or to null, so a configuration only overrides what it enables.
 */
interface IReaderConfiguration {

    // region General

    val isReaderDoublePageMode: Boolean

    /**
     * Offer the user the possibility to force landscape mode on Reader UI
     */
    val isReaderLandscapeOnly: Boolean

    /**
     * Delay after which an issue page is considered as read, null if not set
     */
    fun readerIssuePageReadAfter(): Int? = null

    // endregion

    // region Settings

    fun shouldShowLogoOnTopBar(): Boolean = false

    // endregion

    // region SHARING

    /**
     * Provide the base url to use in order to access the kiosk
     */
    fun sharingKioskBaseURL(): String?

    fun sharingIntroText(ctx: Context): String

    /**
     * Length for share text to be truncated
     * For e-mail, it's recommended to submit short string
     */
    fun sharingMaxTextCharacter(): Int

    /**
     * Paired with sharingMaxTextCharacter, which sets the truncation length for share text.
     */
    fun sharingOnlyEmail(): Boolean

    // endregion

    fun readerIsSummaryEnabled(): Boolean

    /**
     * Set to true in order to add all the images to the summary feature
     */
    fun readerIsSummaryImagesEnabled(): Boolean

    fun readerIsFaceCropEnabled(): Boolean

    /**
     * Enable or not the share button in the Reader
     */
    fun readerEnableSharing(): Boolean

    /**
     * Enable or not the article listening button in the Reader
     */
    fun readerEnableArticleListening(): Boolean

    /**
     * Show or not tutorial images
     */
    fun readerTutorialEnabled(): Boolean = false

    /**
     * Show or not print button
     */
    fun readerIsPagePrintEnabled(): Boolean = false

    /**
     * Show or not text to speech button
     */
    fun readerIsTextToSpeechEnabled(): Boolean

    /**
     * Preferred language for text to speech, null if none
     */
    fun textToSpeechPreferredLanguage(): String?

}
