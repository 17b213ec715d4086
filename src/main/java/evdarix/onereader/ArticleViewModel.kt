/*
 * Supplies the reader's article list, either from the list passed in or from the product
 * repository, and posts results to live data. refreshLayout loads the product and publishes it
 * with a toolbar built from it. It then calls refreshPage, which fills articles, finds the current
 * article's index and calls notifyArticleOpened. A failure in either repository call posts an
 * ErrorResult to articleLiveData.
 */
package evdarix.onereader

import android.content.SharedPreferences

import com.evdarix.onereader.data.article.IArticle
import com.evdarix.onereader.data.error.ReaderError
import com.evdarix.onereader.data.product.Product
import com.evdarix.onereader.data.session.ReaderSession

internal class ArticleViewModel(
    readerSession: ReaderSession,
    article: IArticle?,
    val articles2: List<IArticle>?,
    sharedPreferences: SharedPreferences
) : ArticleReaderViewModel(readerSession, sharedPreferences) {

    /**
     * False until init has set the current article, so shouldShowNextArticle returns false for any
     * call made during construction.
     */
    private val ready: Boolean

    init {
        setCurrentArticle(article)
        ready = true
    }

    override fun refreshPage() {
        when {
            articles2 != null -> {
                if (currentArticle != null) {
                    // indexOf gives -1 when the current article is not in the list.
                    articleIndex = articles2.indexOf(currentArticle)
                }
                articles = articles2.toMutableList()
                notifyArticleOpened()
            }
            else -> readerSession.productRepository.getAllArticles({
                if (currentArticle != null) {
                    articleIndex = it.indexOf(currentArticle)
                } else {
                    // Opened at a position: the article there is the one opened
                    setCurrentArticle(it.getOrNull(articleIndex))
                }
                articles = it.toMutableList()
                notifyArticleOpened()
            }, {
                articles = mutableListOf()
                articleLiveData.value = LoadResult.ErrorResult(it)
            })
        }
    }

    override fun refreshLayout() {
        loadProduct()
    }

    private fun loadProduct() {
        readerSession.productRepository.getProduct({
            articleLiveData.value = LoadResult.ProductLoaded(it)
            toolbarLiveData.value = ToolbarModel.createFromProduct(readerSession.readerSettings, it)
            refreshPage()
        }, {
            articleLiveData.value = LoadResult.ErrorResult(it)
        })
    }

    override fun buildToolbarModel(): ToolbarModel = toolbarLiveData.value ?: ToolbarModel.create(
        readerSettings = readerSession.readerSettings
    )

    override fun shouldShowNextArticle(): Boolean = ready
}
