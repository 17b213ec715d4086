/*
 * Checks PageViewHolder2.loadBoxesForPages when the pages of a spread answer differently. The
 * AssetsRepository below answers page 1 with a null and one ColumnBox, and every other page with
 * an error. The expected result is a single callback carrying only that box, tagged with page 1
 * and with its frame turned into bounds.
 */
package evdarix.onereader

import android.content.Context
import android.graphics.RectF
import android.util.Size
import android.view.LayoutInflater
import com.evdarix.onereader.R
import com.evdarix.onereader.data.article.ArticleImage
import com.evdarix.onereader.data.error.ReaderError
import com.evdarix.onereader.data.product.Box
import com.evdarix.onereader.data.product.BoxFrame
import com.evdarix.onereader.data.product.BoxType
import com.evdarix.onereader.data.product.ColumnBox
import com.evdarix.onereader.data.product.Page
import com.evdarix.onereader.repository.BaseListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PageViewHolder2Test {
    private val box = ColumnBox(BoxType.values().first(), BoxFrame(0.1f, 0.2f, 0.5f, 0.3f))

    /** Page 1 answers a missing box and a box, page 2 fails: success still comes, with the one box. */
    private val repository = object : AssetsRepository {
        // Answers at once on the calling thread, so the results are in answers as soon as
        // loadBoxesForPages returns.
        override fun getBoxes(pageIndex: Int, onSuccessListener: (List<Box?>, Int) -> Unit, onErrorListener: (ReaderError) -> Unit) =
            if (pageIndex == 1) onSuccessListener(listOf(null, box), pageIndex) else onErrorListener(ReaderError.IssueError.PageEnrichmentRenderError("no boxes"))
        override fun isDebugBoxesEnabled() = false
        override fun loadArticleImage(articleImage: ArticleImage, context: Context, uiCancellableTask: UiCancellableTask) = Unit
        override fun loadThumbnail(context: Context, pageIndex: Int, size: Size?, uiCancellableTask: UiCancellableTask) = Unit
        override fun loadLdImage(context: Context, pageIndex: Int, size: Size?, uiCancellableTask: UiCancellableTask) = Unit
        override fun loadPage(pageIndex: Int, listener: BaseListener<PageRequest>) = Unit
        override fun release() = Unit
        // Any attempt to render a page bitmap fails the test; the other members do nothing.
        override fun renderPageBitmap(fileName: String, page: Int) = throw UnsupportedOperationException()
    }

    @Test
    fun collectsTheBoxesOfEveryAnsweredPage() {
        val context = RuntimeEnvironment.getApplication()
        val view = LayoutInflater.from(context).inflate(R.layout.page_view_holder, null)
        val holder = PageViewHolder2(view, {}, {}, {}, {}, true, repository)
        val answers = mutableListOf<List<BoxItem>>()

        // Two pages are asked for; each callback adds its list of items to answers.
        holder.loadBoxesForPages(listOf(Page(1, 0.75f, 600, 800), Page(2, 0.75f, 600, 800)), "", answers::add)

        // One callback, not one per page: page 2's error does not stop the boxes of page 1 from
        // being delivered.
        assertEquals(1, answers.size)
        val item = answers.single().single()
        assertEquals(1, item.pageNumber)
        // The frame (x 0.1, y 0.2, width 0.5, height 0.3) becomes left 0.1, top 0.2, right 0.1 +
        // 0.5 = 0.6, bottom 0.2 + 0.3 = 0.5.
        assertEquals(RectF(0.1f, 0.2f, 0.6f, 0.5f), item.bounds)
    }
}
