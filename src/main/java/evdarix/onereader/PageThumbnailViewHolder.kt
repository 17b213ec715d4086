/*
 * Loads a page thumbnail into an ImageView for a recycled list row. bindPage sizes the image to
 * the page's aspect ratio, shows a placeholder, cancels the holder's previous task and starts
 * loadThumbnail on a background thread with a new task. That task reports to a PageImageListener,
 * which sets the bitmap on success and forwards both success and failure to the caller's task.
 */
package evdarix.onereader

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.onereader.R
import com.evdarix.onereader.data.error.ReaderError
import com.evdarix.onereader.data.product.Page
import com.evdarix.onereader.repository.BaseListener
import com.evdarix.onereader.utils.runOnBGThread
import com.evdarix.onereader.utils.size

abstract class PageThumbnailViewHolder(
    itemView: View,
    private val assetsRepository: AssetsRepository,
) : RecyclerView.ViewHolder(itemView) {

    companion object {

        /**
         * With no loader, a tap does nothing.
         */
        private fun onThumbnailClick(imageLoader: ImageLoader?, page: Page, v: View) {
            imageLoader?.onPageClick(page)
        }

        private fun loadThumbnail(
            viewHolder: PageThumbnailViewHolder,
            page: Page,
            imageView: ImageView,
            cancellableTask: UiCancellableTask
        ) {
            try {
                viewHolder.assetsRepository.loadThumbnail(
                    viewHolder.itemView.context,
                    page.number,
                    imageView.size,
                    cancellableTask
                )
            } catch (t: Throwable) {
                // A ReaderError is passed on as is; any other throwable is wrapped in a page
                // thumbnail render error, so the task's failure path always receives a
                // ReaderError.
                val error = t as? ReaderError
                    ?: ReaderError.IssueError.PageThumbnailRenderError("Flat plan thumbnail could not be loaded", t)
                cancellableTask.onFailure(error)
            }
        }
    }

    var selected: Boolean = false

    private var pageTask: UiCancellableTask? = null

    fun bindPage(
        imageView: ImageView,
        page: Page,
        imageLoader: ImageLoader?,
        cancellableTask: UiCancellableTask
    ) {
        val layoutParams = imageView.layoutParams as ConstraintLayout.LayoutParams
        // ConstraintLayout parses this string as width divided by height, so a page ratio of 0.75
        // makes the image three quarters as wide as it is tall.
        layoutParams.dimensionRatio = "${page.ratio}"
        imageView.layoutParams = layoutParams

        imageView.setImageResource(R.drawable.or_flatplan_holder)

        val listener = PageImageListener(imageView, cancellableTask)
        // Only the latest task is kept in pageTask; the one from the previous bind is cancelled
        // before being replaced.
        pageTask?.cancel()
        val task = UiCancellableTask(listener)
        pageTask = task
        runOnBGThread { loadThumbnail(this, page, imageView, task) }

        imageView.setOnClickListener { view -> onThumbnailClick(imageLoader, page, view) }
        selected = true
    }

    abstract fun cancel()

    class PageImageListener(
        private val imageView: ImageView,
        private val task: UiCancellableTask
    ) : BaseListener<Bitmap> {
        override fun onSuccessListener(result: Bitmap) {
            imageView.setImageBitmap(result)
            task.onSuccessListener(result)
        }

        override fun onFailure(readerError: ReaderError) {
            task.onFailure(readerError)
        }
    }

}
