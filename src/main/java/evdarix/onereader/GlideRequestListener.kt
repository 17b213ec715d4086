package evdarix.onereader

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evdarix.onereader.utils.runOnUiThread

/**
 * Hands a Glide load's outcome to [onResult], on the main thread (a submitted load ends on one of
 * Glide's threads): the resource, or null with the failure.
 */
class GlideRequestListener<T : Any>(private val onResult: (T?, GlideException?) -> Unit) : RequestListener<T> {

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<T>, isFirstResource: Boolean): Boolean {
        runOnUiThread { onResult(null, e) }
        return false
    }

    override fun onResourceReady(resource: T, model: Any, target: Target<T>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        runOnUiThread { onResult(resource, null) }
        return false
    }
}
