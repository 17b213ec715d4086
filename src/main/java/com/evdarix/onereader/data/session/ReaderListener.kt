/*
 * Declares the reader events a host can react to: article open, change, pause, resume and close,
 * issue page reads, summary, tutorial and mini-summary openings, bookmark, share, display
 * settings, external links, text-to-play state and closing. Every method has a default body that
 * forwards its arguments to the same-named ReaderCallbacks function, with the listener itself as
 * first argument. An implementer therefore overrides only the events it handles, and the rest go
 * to ReaderCallbacks.
 */
package com.evdarix.onereader.data.session

import androidx.fragment.app.FragmentActivity
import com.evdarix.onereader.data.DisplayMode
import com.evdarix.onereader.data.article.IArticle
import com.evdarix.onereader.data.article.TextToPlayState
import com.evdarix.onereader.data.product.Box
import com.evdarix.onereader.feature.article.model.ArticleParentIssueModel
import com.evdarix.onereader.repository.BaseListener
import evdarix.milibrisreader.ReaderCallbacks

interface ReaderListener {
    fun onArticleReaderTitleOrLogoClicked(article: IArticle) = ReaderCallbacks.onArticleReaderTitleOrLogoClicked(this, article)
    fun onOpenIssue(articleParentIssueModel: ArticleParentIssueModel) = ReaderCallbacks.onOpenIssue(this, articleParentIssueModel)
    fun onEnrichmentClicked(box: Box) = ReaderCallbacks.onEnrichmentClicked(this, box)
    /**
     * Unlike most events here, this returns a Boolean, taken from ReaderCallbacks unless an
     * implementer overrides it.
     */
    fun shouldOpenArticle(oneReaderActivity: FragmentActivity, article: IArticle): Boolean = ReaderCallbacks.shouldOpenArticle(this, oneReaderActivity, article)
    fun onArticleChange(article: IArticle) = ReaderCallbacks.onArticleChange(this, article)
    fun onArticlesOpened(article: IArticle) = ReaderCallbacks.onArticlesOpened(this, article)
    fun onArticlesClosed(article: IArticle) = ReaderCallbacks.onArticlesClosed(this, article)
    fun onArticlePaused(article: IArticle) = ReaderCallbacks.onArticlePaused(this, article)
    fun onArticleResumed(article: IArticle) = ReaderCallbacks.onArticleResumed(this, article)
    fun onSummaryOpened(isOpenedFromArticles: Boolean) = ReaderCallbacks.onSummaryOpened(this, isOpenedFromArticles)
    /**
     * isCalledFromArticles defaults to false here and in onIssuePageRead, so callers may omit it.
     */
    fun onIssuePageReadAfter(pageNumber: Int, isCalledFromArticles: Boolean = false) = ReaderCallbacks.onIssuePageReadAfter(this, pageNumber, isCalledFromArticles)
    fun onIssuePageRead(pageNumber: Int, isCalledFromArticles: Boolean = false) = ReaderCallbacks.onIssuePageRead(this, pageNumber, isCalledFromArticles)
    fun onIssuePageResumed(pageNumber: Int) = ReaderCallbacks.onIssuePageResumed(this, pageNumber)
    fun onIssuePagePaused(pageNumber: Int) = ReaderCallbacks.onIssuePagePaused(this, pageNumber)
    fun onIssueRead() = ReaderCallbacks.onIssueRead(this)
    /**
     * isFromArticleView has a default but bookmarkListener after it does not, so a caller relying
     * on that default must pass bookmarkListener by name.
     */
    fun onArticleBookMarkClicked(article: IArticle, isFromArticleView: Boolean = false, bookmarkListener: BaseListener<Boolean>) = ReaderCallbacks.onArticleBookMarkClicked(this, article, isFromArticleView, bookmarkListener)
    fun onShareClicked(article: IArticle) = ReaderCallbacks.onShareClicked(this, article)
    fun articleReaderSettingUpdated(displayMode: DisplayMode, textSize: Int, lineSpacing: Int) = ReaderCallbacks.articleReaderSettingUpdated(this,
        displayMode, textSize, lineSpacing)

    /**
     * Both canOpen checks return the Boolean decided by ReaderCallbacks unless overridden.
     */
    fun canOpenAdvert(): Boolean = ReaderCallbacks.canOpenAdvert(this)
    fun canOpenTutorials(): Boolean = ReaderCallbacks.canOpenTutorials(this)
    fun onMiniSummaryOpened() = ReaderCallbacks.onMiniSummaryOpened(this)
    fun externalLinkClicked(link: String) = ReaderCallbacks.externalLinkClicked(this, link)
    fun onTutorialOpened() = ReaderCallbacks.onTutorialOpened(this)
    fun onTextToPlayStateChanged(article: IArticle, state: TextToPlayState) = ReaderCallbacks.onTextToPlayStateChanged(this, article, state)
    /**
     * ReaderSession.close calls this before releasing its assets repository.
     */
    fun onCloseButtonClickListener() = ReaderCallbacks.onCloseButtonClickListener(this)
}
