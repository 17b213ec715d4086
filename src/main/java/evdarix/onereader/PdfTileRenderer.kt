/*
 * Each tile takes two steps. The repository's page lookup answers with a file name and an index
 * inside that file, and a worker thread then draws that page region into the caller's bitmap. On
 * success, the same bitmap object is passed back.
 */
package evdarix.onereader

import android.content.Context
import android.graphics.Bitmap
import com.evdarix.onereader.data.error.ReaderError
import com.evdarix.onereader.data.product.Page
import com.evdarix.onereader.repository.BaseListener
import com.evdarix.onereader.utils.runOnBGThread
import java.io.File

/**
 * Renders one tile of a page: gets the page's PDF from the repository, then draws it with a
 * [PdfPageRenderer2] on a worker thread into [bitmap]. A cancelled tile gets no answer.
 */
class PdfTileRenderer(private val context: Context, private val assetsRepository: AssetsRepository) {

    fun renderPage(
        page: Page,
        outWidth: Int,
        outHeight: Int,
        xInsideBitmap: Int,
        yInsideBitmap: Int,
        bitmap: Bitmap,
        isCancelled: () -> Boolean,
        listener: BaseListener<Bitmap>,
    ) {
        assetsRepository.loadPage(page.number, object : BaseListener<PageRequest> {
            override fun onSuccessListener(result: PageRequest) {
                // Drawing runs on a background thread, and the listener is answered there too, not
                // on the main thread.
                runOnBGThread {
                    try {
                        // A fresh renderer is made for every tile.
                        PdfPageRenderer2(context).renderPage(
                            File(result.filename), result.pageIndex, outWidth, outHeight,
                            xInsideBitmap, yInsideBitmap, bitmap, isCancelled
                        )
                        if (!isCancelled()) listener.onSuccessListener(bitmap)
                    } catch (e: Throwable) {
                        // Any Throwable is wrapped as a render error that names the page number
                        // and carries the cause.
                        listener.onFailure(ReaderError.IssueError.PagePDFRenderError("Tile of page #${page.number} failed", e))
                    }
                }
            }

            override fun onFailure(readerError: ReaderError) {
                // Repository failures pass through unchanged.
                listener.onFailure(readerError)
            }
        })
    }
}
