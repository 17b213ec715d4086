/*
 * Builds an ArticleViewModel from the session, article, article list and preferences it was given.
 */
package evdarix.onereader

import android.content.SharedPreferences

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.evdarix.onereader.data.article.IArticle
import com.evdarix.onereader.data.session.ReaderSession

internal class ArticleViewModelFactory(
    private val readerSession: ReaderSession,
    private val article: IArticle?,
    private val articles: List<IArticle>?,
    private val sharedPreferences: SharedPreferences,
): ViewModelProvider.Factory {

    /**
     * modelClass is ignored, and each call returns a new ArticleViewModel.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return ArticleViewModel(readerSession, article, articles, sharedPreferences) as T
    }
}
