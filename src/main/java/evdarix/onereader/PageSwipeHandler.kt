/*
 * Decides, from the zoomed page's position and the first movement of a drag, whether the enclosing
 * RecyclerView may take over the gesture to change pages. updateEdgeState should run before each
 * gesture: it measures how far the displayed image extends past the view's left and right edges
 * and records which edges are near. onGestureMove then makes the decision on the first move event
 * and sends that same decision again on every later move until the next updateEdgeState.
 */
package evdarix.onereader

import android.graphics.RectF
import android.util.TypedValue
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.onereader.R
import com.evdarix.onereader.feature.zoom.view.ZoomView
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan

internal class PageSwipeHandler(
    private val zoomView: ZoomView,
    private val recyclerView: RecyclerView
) {
    companion object {
        private const val STILL = -1
        private const val RIGHT = 0
        private const val LEFT = 1
        private const val INSIDE = 2
    }

    private var interceptDisallowed = false
    /**
     * Typed as nullable but only ever assigned non-null values here; STILL means neither edge is
     * near, so horizontal drags stay with the zoomed page.
     */
    private var edgeState: Int? = INSIDE
    private var gestureStart = true

    fun updateEdgeState() {
        gestureStart = true

        val measuredWidth = zoomView.width
        val width = measuredWidth - zoomView.paddingLeft - zoomView.paddingRight
        val unscaledImageWidth = RectF(0f, 0f, width.toFloat(), 0f)
        val displayRect = (zoomView.attacher?.getDisplayRect() ?: unscaledImageWidth)
        // Edge tolerance as a percentage of the displayed width, e.g. 10 percent of a 2000 px
        // display rect gives 200 px.
        val relevantLeftRightWidth = readResourceFloat(R.dimen.oneReaderPaginationEdgeSizePercent) * displayRect.width() / 100
        // How far the displayed page overflows the view on each side
        val leftEdgeDistance = unscaledImageWidth.left - displayRect.left
        val rightEdgeDistance = displayRect.right - unscaledImageWidth.right
        // Example: a 1000 px view, a display rect from -150 to 1800 and a 200 px tolerance give a
        // left distance of 150 (within tolerance) and a right distance of 800 (not), so the state
        // is RIGHT and only a rightward swipe may reach the RecyclerView.
        edgeState = when {
            leftEdgeDistance <= relevantLeftRightWidth && rightEdgeDistance <= relevantLeftRightWidth -> INSIDE
            leftEdgeDistance <= relevantLeftRightWidth -> RIGHT
            rightEdgeDistance <= relevantLeftRightWidth -> LEFT
            else -> STILL
        }
    }

    fun reset() {
        interceptDisallowed = false
        edgeState = STILL
    }

    public fun onGestureMove(deltaX: Float, deltaY: Float) {
        if (gestureStart) {
            gestureStart = false
            // Angle from the horizontal, e.g. dx 30 and dy 10 give about 18.4 degrees; if both
            // deltas are 0 the ratio is NaN, the comparison is false and the move counts as not
            // horizontal.
            val horizontal = abs(deltaY).angleDegrees(abs(deltaX)) < readResourceFloat(R.dimen.oneReaderPaginationIsHorizontalAngle)
            val swipeRight = deltaX > 0
            // true keeps the touch stream in the zoom view; false lets the RecyclerView intercept
            // it and page.
            interceptDisallowed = when {
                !horizontal -> true
                edgeState == INSIDE -> false
                edgeState == STILL -> true
                edgeState == RIGHT && !swipeRight -> true
                edgeState == LEFT && swipeRight -> true
                else -> false
            }
            recyclerView.requestDisallowInterceptTouchEvent(interceptDisallowed)
        } else {
            // Later moves reuse the first decision, so a change of direction within the same
            // gesture does not alter it.
            recyclerView.requestDisallowInterceptTouchEvent(interceptDisallowed)
        }
    }

    fun Float.angleDegrees(opposite: Float): Float {
        return atan(this / opposite).RtoD()
    }

    private fun Float.RtoD(): Float = this * 180.0f / PI.toFloat()

    fun readResourceFloat(id: Int): Float {
        val outValue = TypedValue()
        zoomView.context.resources.getValue(id, outValue, true)
        return outValue.float
    }
}
