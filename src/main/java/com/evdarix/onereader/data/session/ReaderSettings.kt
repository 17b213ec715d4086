package com.evdarix.onereader.data.session

import com.evdarix.onereader.data.article.IArticle
import java.text.DateFormat

/**
 * What the host app lets the reader do. The constructor takes the host's names (ReaderManager);
 * the reader reads them under its own.
 */
class ReaderSettings(
    doubleMode: Boolean = false,
    currentPageNumber: Int = 1,
    val orderedDate: String? = null,
    val summaryImagesEnabled: Boolean = true,
    val sharingEnabled: Boolean = false,
    val sharingKioskBaseUrl: String? = null,
    val textToSpeechEnabled: Boolean = false,
    faceCropEnabled: Boolean = false,
    val isSummaryEnabled: Boolean = true,
    landscapeOnly: Boolean = false,
    readerTutorialEnabled: Boolean = false,
    evdaRixLogo: Int? = null,
    evdaRixLogoLight: Int? = null,
    evdaRixLogoDark: Int? = null,
    pagePrintEnabled: Boolean = false,
    readAfter: Long? = null,
    /** How long the page advert (the product's pagenumberad) stays before the pages. */
    val advertDurationInSeconds: Int? = 5,
    val debugBoxes: Boolean = false,
    val articleForceLayout: IArticle.Layout? = null,
    val isArticleTextSelectable: Boolean = false,
    val shouldEnableAutoDisplayMode: Boolean = true,
    val shouldEnableLongPressOnArticles: Boolean = true,
    val subtitleDateFormatter: DateFormat = DateFormat.getDateInstance(DateFormat.LONG),
) {
    val enabledDoublePage: Boolean = doubleMode
    val targetPageNumber: Int = currentPageNumber
    val isFaceCropEnabled: Boolean = faceCropEnabled
    val isLandscapeOnly: Boolean = landscapeOnly
    val showReaderTutorials: Boolean = readerTutorialEnabled
    val logo: Int? = evdaRixLogo
    val logoLight: Int? = evdaRixLogoLight
    val logoDark: Int? = evdaRixLogoDark
    val isPrintEnabled: Boolean = pagePrintEnabled
    val issuePageReadAfter: Long? = readAfter

    var textToSpeechPreferredLanguage: String? = null

    /**
     * The base of shared article links, or null when sharing is off.
     */
    fun getShareUrl(): String? = sharingKioskBaseUrl.takeIf { sharingEnabled }
}
