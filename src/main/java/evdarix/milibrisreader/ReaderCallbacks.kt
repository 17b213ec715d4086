/*
 * Default handlers for reader events, with no state of their own. Most write one debug line
 * prefixed with the listener's class name. shouldOpenArticle, canOpenAdvert and canOpenTutorials
 * answer true without logging, and the bookmark handler answers through its callback. Each handler
 * takes the ReaderListener only to name it in the log, never to call it.
 */
package evdarix.milibrisreader

import androidx.fragment.app.FragmentActivity
import com.evdarix.onereader.data.DisplayMode
import com.evdarix.onereader.data.article.IArticle
import com.evdarix.onereader.data.article.TextToPlayState
import com.evdarix.onereader.data.product.Box
import com.evdarix.onereader.data.session.ReaderListener
import com.evdarix.onereader.feature.article.model.ArticleParentIssueModel
import com.evdarix.onereader.repository.BaseListener
import com.evdarix.onereader.utils.AppLogger

/**
 * What the reader does for an event its host's [ReaderListener] does not handle: the event is
 * logged, articles, adverts and tutorials may open, and a bookmark is answered with the article's
 * new state (from the articles reader, which has already flipped it, the flag as it stands; from
 * the summary, its opposite).
 */
object ReaderCallbacks {
    private const val TAG = "ReaderCallbacks"

    /**
     * The prefix is the runtime class's simpleName, which is empty for an anonymous listener, so
     * such a line starts with ": ".
     */
    private fun log(listener: ReaderListener, event: String) = AppLogger.d(TAG, "${listener.javaClass.simpleName}: $event")

    fun onArticleReaderTitleOrLogoClicked(listener: ReaderListener, article: IArticle) = log(listener, "title or logo clicked in ${article.id}")
    fun onOpenIssue(listener: ReaderListener, issue: ArticleParentIssueModel) = log(listener, "open issue ${issue.number}")
    fun onEnrichmentClicked(listener: ReaderListener, box: Box) = log(listener, "enrichment ${box.type} clicked")
    /**
     * Opening is always allowed; the activity and article are not consulted, and nothing is
     * logged.
     */
    fun shouldOpenArticle(listener: ReaderListener, activity: FragmentActivity, article: IArticle): Boolean = true
    fun onArticleChange(listener: ReaderListener, article: IArticle) = log(listener, "article ${article.id} shown")
    fun onArticlesOpened(listener: ReaderListener, article: IArticle) = log(listener, "articles opened at ${article.id}")
    fun onArticlesClosed(listener: ReaderListener, article: IArticle) = log(listener, "articles closed at ${article.id}")
    fun onArticlePaused(listener: ReaderListener, article: IArticle) = log(listener, "article ${article.id} paused")
    fun onArticleResumed(listener: ReaderListener, article: IArticle) = log(listener, "article ${article.id} resumed")
    fun onSummaryOpened(listener: ReaderListener, isOpenedFromArticles: Boolean) = log(listener, "summary opened (from articles: $isOpenedFromArticles)")
    /**
     * isCalledFromArticles is accepted but not logged, in this handler and in onIssuePageRead
     * alike.
     */
    fun onIssuePageReadAfter(listener: ReaderListener, pageNumber: Int, isCalledFromArticles: Boolean) = log(listener, "page $pageNumber read after delay")
    fun onIssuePageRead(listener: ReaderListener, pageNumber: Int, isCalledFromArticles: Boolean) = log(listener, "page $pageNumber read")
    fun onIssuePageResumed(listener: ReaderListener, pageNumber: Int) = log(listener, "page $pageNumber resumed")
    fun onIssuePagePaused(listener: ReaderListener, pageNumber: Int) = log(listener, "page $pageNumber paused")
    fun onIssueRead(listener: ReaderListener) = log(listener, "issue read")
    /**
     * The answer is delivered synchronously, before this method returns.
     */
    fun onArticleBookMarkClicked(listener: ReaderListener, article: IArticle, isFromArticleView: Boolean, bookmarkListener: BaseListener<Boolean>) {
        log(listener, "bookmark clicked on ${article.id}")
        // From the article view with isBookmarked true, the answer is true, since the flag already
        // holds the new state. From the summary with isBookmarked false, it is also true, because
        // the negation gives the state after the toggle.
        bookmarkListener.onSuccessListener(if (isFromArticleView) article.isBookmarked else !article.isBookmarked)
    }
    fun onShareClicked(listener: ReaderListener, article: IArticle) = log(listener, "share ${article.id}")
    /**
     * The display mode is logged through its toString, and the text size and line spacing as raw
     * Ints.
     */
    fun articleReaderSettingUpdated(listener: ReaderListener, displayMode: DisplayMode, textSize: Int, lineSpacing: Int) =
        log(listener, "article settings $displayMode, $textSize, $lineSpacing")
    /**
     * Adverts, like tutorials below, are always allowed regardless of the listener.
     */
    fun canOpenAdvert(listener: ReaderListener): Boolean = true
    fun canOpenTutorials(listener: ReaderListener): Boolean = true
    fun onMiniSummaryOpened(listener: ReaderListener) = log(listener, "mini summary opened")
    fun externalLinkClicked(listener: ReaderListener, link: String) = log(listener, "link $link")
    fun onTutorialOpened(listener: ReaderListener) = log(listener, "tutorial opened")
    fun onTextToPlayStateChanged(listener: ReaderListener, article: IArticle, state: TextToPlayState) = log(listener, "text to play $state for ${article.id}")
    fun onCloseButtonClickListener(listener: ReaderListener) = log(listener, "closed")
}
