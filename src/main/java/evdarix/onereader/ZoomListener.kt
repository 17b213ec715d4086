package evdarix.onereader

/**
 * Told of each step of a pinch: the scale change since the previous step and the gesture's focus.
 */
interface ZoomListener {
    fun onZoom(scaleFactor: Float, focusX: Float, focusY: Float)
}
