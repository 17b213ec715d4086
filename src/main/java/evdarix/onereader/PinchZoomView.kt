package evdarix.onereader

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector

internal class PinchZoomView(context: Context) : TouchAwareView(context) {

    /**
     * ScaleGestureDetector pour gérer les gestes de zoom
     */
    private val gestureDetector: ScaleGestureDetector

    init {
        // Créer l'écouteur pour le ScaleGestureDetector
        val scaleGestureListener = object : ScaleGestureDetector.OnScaleGestureListener {
            // Returning true lets the detector reset its baseline, so each scaleFactor is relative
            // to the previous event. This requires a zoom listener to be set, or !! throws.
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // Récupérer le facteur de zoom
                val scaleFactor = detector.scaleFactor

                // Vérifier que le facteur de zoom est valide
                if (scaleFactor.isNaN() || scaleFactor.isInfinite()) {
                    // With false the detector keeps accumulating, so this change is folded into
                    // the next factor.
                    return false
                }

                // Notifier le listener du changement de zoom
                zoomListener!!.onZoom(
                    scaleFactor,
                    detector.focusX,
                    detector.focusY
                )

                return true
            }

            // The detector only goes on with the gesture if this returns true.
            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                // Rien à faire ici
            }
        }

        // Initialiser le ScaleGestureDetector
        gestureDetector = ScaleGestureDetector(context, scaleGestureListener)
    }

    override fun isScaling(): Boolean =
        gestureDetector.isInProgress

    override fun handleTouch(event: MotionEvent): Boolean =
        try {
            // The detector sees the event before super, so isScaling reflects this event.
            gestureDetector.onTouchEvent(event)
            super.handleTouch(event)
        } catch (e: Exception) {
            // Any exception from either handler is swallowed, and the event is reported as
            // consumed.
            true
        }
}
