/*
 * Shows one page, or two side by side, in a zoomable image view, and loads their tap boxes in the
 * background. bindPages gives each bind a fresh random request id and hands the pages to the image
 * view behind a progress spinner. It then loads the boxes on a background thread and applies them
 * only if no newer bind has replaced that id, and turns on zoom handling after the next layout.
 * The remaining methods forward scale, animation and reset commands to the image view, most of
 * them posted to the UI thread.
 */
package evdarix.onereader

import android.graphics.Bitmap
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.onereader.R
import com.evdarix.onereader.data.error.ReaderError
import com.evdarix.onereader.data.product.Box
import com.evdarix.onereader.data.product.Page
import com.evdarix.onereader.feature.zoom.view.ZoomAttacher
import com.evdarix.onereader.repository.BaseListener
import com.evdarix.onereader.utils.AppLogger
import com.evdarix.onereader.utils.hide
import com.evdarix.onereader.utils.runOnBGThread
import com.evdarix.onereader.utils.runOnUiThread
import com.evdarix.onereader.utils.show
import java.util.UUID

public open class PageViewHolder2(
    view: View,
    private val onViewClick: () -> Unit,
    private val onEnrichmentClicked: (Box) -> Unit,
    private val onZoomChanged: (Float) -> Unit,
    private val onFailure: (ReaderError) -> Unit,
    private val zoomEnabled: Boolean,
    private val assetsRepository: AssetsRepository
) : RecyclerView.ViewHolder(view) {

    private val binding = PageBinding.bind(view)
    /**
     * Id of the latest bindPages call; box loading and box results tied to an older id are
     * dropped.
     */
    private var currentRequestId = ""

    companion object {
        private val TAG = PageViewHolder2::class.java.simpleName
    }

    /**
     * Gathers boxes from every page into one list and calls success once the count of answers,
     * successes and errors alike, reaches pages.size; errors are logged and add no boxes. If pages
     * is empty, or the loop stops early because a newer request took over, the count never reaches
     * pages.size and success is not called.
     */
    fun loadBoxesForPages(
        pages: List<Page>,
        requestId: String,
        success: (collection: List<BoxItem>) -> Unit
    ) {
        val collection = mutableListOf<BoxItem>()
        var numberOfCompletedRequests = 0
        // Calls success once every page has answered
        val withOneCallback = {
            numberOfCompletedRequests += 1
            if (numberOfCompletedRequests == pages.size) {
                success(collection)
            }
        }
        for (page in pages) {
            // Stops starting box requests as soon as a newer bind has replaced requestId.
            if (!isCurrentRequest(requestId)) {
                break
            }
            assetsRepository.getBoxes(page.number, { input, pageIndex ->
                val res = input.filterNotNull().map { data ->
                    BoxItem(
                        data,
                        BoxRectMapper.toRectF(data),
                        pageIndex,
                        ContextCompat.getColor(itemView.context, R.color.or_box_color),
                        data.icon,
                        ContextCompat.getColor(itemView.context, R.color.or_box_icon_color)
                    )
                }
                collection.addAll(res)
                withOneCallback()
            }, { error ->
                AppLogger.channel.e(TAG, error.toString(), error)
                withOneCallback()
            })
        }
    }

    fun isCurrentRequest(requestId: String) = currentRequestId == requestId

    fun enableZoom() {
        // Relies on the image view sitting two levels below the RecyclerView; any other nesting
        // makes this cast throw ClassCastException.
        val recyclerView = binding.pageImage.parent.parent as RecyclerView
        val swipeHandler = PageSwipeHandler(binding.pageImage, recyclerView)
        binding.pageImage.setOnViewDragListener(swipeHandler)
        binding.pageImage.setOnViewTapListener(object : ZoomAttacher.OnViewTapListener {
            override fun onViewTap(view: View, x: Float, y: Float) {
                onViewClick()
            }
        })
        binding.pageImage.setOnEnrichmentClicked(onEnrichmentClicked)
        // Add support for activity transitions
        binding.pageImage.transitionName = "oneReaderImageTransition"
        binding.pageImage.setOnScaleChangeListener(object : ZoomAttacher.OnScaleChangeListener {
            override fun onScaleChange(scaleFactor: Float, focusX: Float, focusY: Float) {
                // The callback receives the view's scale read 1 ms later, not the scaleFactor
                // argument.
                binding.pageImage.postDelayed({
                    onZoomChanged.invoke(binding.pageImage.scale)
                }, 1)
            }
        })
        binding.pageImage.updateVisibility(true)
    }

    /** Back to the page unzoomed. */
    fun resetZoom() {
        runOnUiThread {
            binding.pageImage.scale = 1f
        }
    }

    fun disableZoom() {
        binding.pageImage.updateVisibility(false)
    }

    private fun newRequestId() = UUID.randomUUID().toString()

    public fun bindPages(pages: List<Page>) {
        val requestId = newRequestId()
        currentRequestId = requestId

        setProgressVisible(true)
        // A second page is passed only when there are exactly two, and pages after the second are
        // not shown; first() throws NoSuchElementException on an empty list.
        binding.pageImage.setPages(assetsRepository, zoomEnabled, pages.first(), if (pages.size == 2) pages[1] else null, object : BaseListener<Unit> {
            override fun onFailure(readerError: ReaderError) {
                setProgressVisible(false)
                onFailure.invoke(readerError)
            }

            override fun onSuccessListener(t: Unit) {
                setProgressVisible(false)
            }
        })
        runOnUiThread {
            binding.pageImage.requestLayout() // Re-draw
        }
        runOnBGThread {
            loadBoxesForPages(pages, requestId, success = { boxes ->
                runOnUiThread {
                    // Checked again on the UI thread because another bindPages may have run while
                    // the boxes were loading.
                    if (isCurrentRequest(requestId)) {
                        binding.pageImage.setBoxes(boxes)
                        binding.pageImage.postDelayed({ redraw() }, 100)
                    }
                }
            })
        }
        binding.pageImage.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // Removing the listener on its first call makes enableZoom run once per bind, and
                // each run creates a new PageSwipeHandler.
                v.removeOnLayoutChangeListener(this)
                enableZoom()
            }
        })
    }

    public fun showBitmap(bitmap: Bitmap?) {
        // A null bitmap is ignored, so the view keeps its previous image.
        if (bitmap != null) {
            binding.pageImage.setImageBitmap(bitmap)
        }
    }

    private fun setProgressVisible(visible: Boolean) {
        runOnUiThread {
            if (visible) {
                binding.pageProgressBar.show()
            } else {
                binding.pageProgressBar.hide()
            }
        }
    }

    fun redraw() {
        runOnUiThread {
            binding.pageImage.startAnimationWithDefault()
        }
    }

    fun releaseContent() {
        runOnUiThread {
            binding.pageImage.startZoomOut()
        }
    }

    public fun markFinishing() = binding.pageImage.setFinishing(true)

    fun clearContent() {
        binding.pageImage.reset()
    }

    fun finish() {
        runOnUiThread {
            binding.pageImage.startZoomIn()
        }
    }
}
