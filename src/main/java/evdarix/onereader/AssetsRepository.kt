package evdarix.onereader

import android.content.Context
import android.graphics.Bitmap
import android.util.Size
import com.evdarix.onereader.data.article.ArticleImage
import com.evdarix.onereader.data.error.ReaderError
import com.evdarix.onereader.data.product.Box
import com.evdarix.onereader.repository.BaseListener

/**
 * The reader's access to the files of the release: page images, page PDFs (copied to a cache
 * file), boxes and article images. Answers come through listeners.
 */
interface AssetsRepository {
    fun getBoxes(pageIndex: Int, onSuccessListener: (List<Box?>, Int) -> Unit, onErrorListener: (ReaderError) -> Unit)

    fun isDebugBoxesEnabled(): Boolean

    fun loadArticleImage(articleImage: ArticleImage, context: Context, uiCancellableTask: UiCancellableTask)

    fun loadThumbnail(context: Context, pageIndex: Int, size: Size?, uiCancellableTask: UiCancellableTask)

    fun loadLdImage(context: Context, pageIndex: Int, size: Size?, uiCancellableTask: UiCancellableTask)

    /** Gets the page's PDF into the cache; the request names the file and the page index in it. */
    fun loadPage(pageIndex: Int, listener: BaseListener<PageRequest>)

    fun release()

    /** Renders page [page] (0-based) of the cached PDF file [fileName] at one pixel per point. */
    fun renderPageBitmap(fileName: String, page: Int): Bitmap
}

/**
 * A page PDF ready in the cache: the file and the 0-based page inside it.
 */
data class PageRequest(val filename: String, val pageIndex: Int)
