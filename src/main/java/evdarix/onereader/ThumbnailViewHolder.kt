/*
 * Binds a page thumbnail in the flat plan: the page image, its number and a selected highlight.
 * bind2 creates a new cancellable task that forwards failures to onFailure and ignores success. It
 * passes that task to the inherited bindPage to load the image, then applies the selection look
 * and the page number. cancel stops whichever task the latest bind2 created.
 */
package evdarix.onereader

import android.graphics.Bitmap
import android.view.View
import androidx.core.content.ContextCompat
import com.evdarix.onereader.R
import com.evdarix.onereader.data.error.ReaderError
import com.evdarix.onereader.data.product.Page
import com.evdarix.onereader.repository.BaseListener
import com.evdarix.onereader.utils.hide
import com.evdarix.onereader.utils.show

public class ThumbnailViewHolder(
    view: View,
    assetsRepository: AssetsRepository,
    private val onFailure: (ReaderError) -> Unit
) : PageThumbnailViewHolder(view, assetsRepository) {

    private val binding: ThumbnailBinding = ThumbnailBinding.bind(view)
    /**
     * Assigned by each bind2; calling cancel before the first bind2 throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var uiCancellableTask: UiCancellableTask

    override fun cancel() {
        uiCancellableTask.cancel()
    }

    public fun setSelectedState(selected: Boolean) {
        // Selection swaps both the marker's visibility and the page number's colour, so both
        // branches set each one.
        if (selected) {
            binding.selected.show()
            binding.pageNumber.setTextColor(ContextCompat.getColor(itemView.context, R.color.or_flat_plan_selected_color))
        } else {
            binding.selected.hide()
            binding.pageNumber.setTextColor(ContextCompat.getColor(itemView.context, R.color.or_flat_plan_text_color))
        }
    }

    public fun bind2(page: Page, selected: Boolean, imageLoader: ImageLoader) {
        // Replaced on every bind, so cancel reaches only the most recent load and not tasks from
        // earlier binds.
        uiCancellableTask = UiCancellableTask(object : BaseListener<Bitmap> {
            override fun onFailure(readerError: ReaderError) {
                onFailure.invoke(readerError)
            }

            override fun onSuccessListener(t: Bitmap) = Unit
        })
        bindPage(binding.pageImage, page, imageLoader, uiCancellableTask)
        setSelectedState(selected)
        binding.pageNumber.text = page.number.toString()
    }
}
