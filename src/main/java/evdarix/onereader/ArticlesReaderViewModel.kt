/*
 * Shows the article at a fixed list position given at construction. Page and layout refreshes both
 * reload every article from the session's repository and make the entry at that position current,
 * posting any repository error to the article live data as an error result.
 */
package evdarix.onereader

import android.content.SharedPreferences
import com.evdarix.onereader.data.article.IArticle
import com.evdarix.onereader.data.error.ReaderError
import com.evdarix.onereader.data.session.ReaderSession

internal class ArticlesReaderViewModel(
    readerSession: ReaderSession,
    index: Int,
    sharedPreferences: SharedPreferences
) : ArticleReaderViewModel(readerSession, sharedPreferences) {

    var loading = false

    init {
        this.articleIndex = index
    }

    override fun refreshPage() {
        readerSession.productRepository.getAllArticles({ articles: List<IArticle> ->
            this.articles = ArrayList(articles)
            val article = articles[articleIndex]
            // The opened notice fires only when the article at the position changes, including the
            // first load when nothing is current yet; the lookup above throws if the list is
            // shorter than the position.
            if (currentArticle?.id != article.id) {
                setCurrentArticle(article)
                notifyArticleOpened()
            } else {
                setCurrentArticle(article)
            }
        }) { issue: ReaderError ->
            articleLiveData.postValue(LoadResult.ErrorResult(issue))
        }
    }


    override fun refreshLayout() {
        refreshPage()
    }

    override fun buildToolbarModel(): ToolbarModel {
        return currentArticle?.issue?.let {
            ToolbarModel.createFromArticle(
                readerSession.readerSettings, it
            )
        } ?: toolbarLiveData.value ?: ToolbarModel.create(readerSession.readerSettings)
    }

    override fun shouldShowNextArticle(): Boolean = loading
}
