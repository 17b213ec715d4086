package evdarix.onereader

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Hands a Glide load's outcome to [onResult]: the resource, or null with the failure.
 */
class GlideRequestListener<T : Any>(private val onResult: (T?, GlideException?) -> Unit) : RequestListener<T> {

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<T>, isFirstResource: Boolean): Boolean {
        onResult(null, e)
        return false
    }

    override fun onResourceReady(resource: T, model: Any, target: Target<T>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        onResult(resource, null)
        return false
    }
}
