/*
 * An abstract View that sends every touch event through an overridable handleTouch and uses
 * isTouched to track whether a gesture is in progress, from ACTION_DOWN until ACTION_UP or
 * ACTION_CANCEL. It stores the one ZoomListener given through ZoomableView and exposes it to
 * subclasses.
 */
package evdarix.onereader

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View

/**
 * A view that routes its touch events through [handleTouch] and remembers whether a finger is down.
 */
abstract class TouchAwareView(context: Context) : View(context), ZoomableView {

    private var listener: ZoomListener? = null

    protected val zoomListener: ZoomListener?
        get() = listener

    var isTouched: Boolean = false
        private set

    override fun setZoomListener(listener: ZoomListener?) {
        this.listener = listener
    }

    /**
     * Returns true for every event so the view keeps receiving the rest of the gesture; an
     * override that does not call super leaves isTouched unchanged.
     */
    open fun handleTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> isTouched = true
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> isTouched = false
        }
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = handleTouch(event)
}
