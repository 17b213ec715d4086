/*
 * Adapts a Glide bitmap request to a BaseListener: a decoded bitmap goes to onSuccessListener, and
 * a failed load reaches onFailure as a page image render error.
 */
package evdarix.onereader

import android.graphics.Bitmap
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evdarix.onereader.data.error.ReaderError
import com.evdarix.onereader.repository.BaseListener

class BitmapLoadListener(
    private val listener: BaseListener<in Bitmap>
) : RequestListener<Bitmap> {
    override fun onResourceReady(
        resource: Bitmap,
        model: Any,
        target: Target<Bitmap>?,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        listener.onSuccessListener(
            resource
        )
        // Returning true tells Glide the event is handled, so the request's target is not given
        // the bitmap.
        return true
    }

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Bitmap>,
        isFirstResource: Boolean
    ): Boolean {
        // Glide's exception e is not passed on; wrap builds a fresh ImageRenderException with its
        // default text, so message is non-null.
        val error = PageFileCache.CacheException.ImageRenderException.wrap()
        listener.onFailure(
            ReaderError.IssueError.PageImageRenderError(
                error.message!!,
                error
            )
        )
        return false
    }
}
