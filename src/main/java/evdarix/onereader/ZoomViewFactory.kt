package evdarix.onereader

import android.content.Context

object ZoomViewFactory {

    /**
     * Crée une vue de zoom à pincement reliée au listener donné
     */
    @JvmStatic
    fun createZoomView(context: Context, listener: ZoomListener): ZoomableView {
        // The listener is set before the view is returned because onScale dereferences it with !!.
        return PinchZoomView(context).apply {
            setZoomListener(listener)
        }
    }
}
