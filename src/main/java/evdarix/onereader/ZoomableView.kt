package evdarix.onereader

/**
 * A view that reports pinch zooms to its [ZoomListener].
 */
interface ZoomableView {
    fun setZoomListener(listener: ZoomListener?)

    fun isScaling(): Boolean
}
