package evdarix.onereader

import android.graphics.Bitmap
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.FutureTarget
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evdarix.onereader.utils.runOnUiThread

/**
 * Shows one page image and forwards drags to the enclosing RecyclerView.
 */
class PageViewHolder(private val binding: SlideshowImageBinding) :
    RecyclerView.ViewHolder(binding.root) {

    /** The load of the page this holder is bound to. */
    private var request: FutureTarget<Bitmap>? = null

    fun loadImage(imageUrl: String) {
        // A holder bound to another page drops the previous page's image and its load first.
        binding.imageView.setImageDrawable(null)
        request?.let { Glide.with(itemView).clear(it) }
        // submit() loads with no view target, so the listener alone puts the bitmap on screen.
        request = Glide.with(itemView)
            .asBitmap()
            .addListener(object : RequestListener<Bitmap> {
                override fun onResourceReady(
                    resource: Bitmap,
                    model: Any,
                    target: Target<Bitmap>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean,
                ): Boolean {
                    // With submit() the listener can run off the main thread, so the view is
                    // updated on the UI thread, unless the holder has moved on to another page.
                    runOnUiThread {
                        if (target === request) binding.imageView.setImageBitmap(resource)
                    }
                    // Returning true marks the result as handled by this listener.
                    return true
                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>,
                    isFirstResource: Boolean,
                ): Boolean {
                    // A failed load leaves the current image unchanged.
                    return true
                }
            })
            .load(imageUrl)
            .submit()
    }

    fun bindDragListener(recyclerView: RecyclerView) {
        binding.imageView.setOnViewDragListener(RecyclerDragListener(binding.imageView, recyclerView))
    }

    fun resetScale() {
        binding.imageView.scale = 1f
    }
}
