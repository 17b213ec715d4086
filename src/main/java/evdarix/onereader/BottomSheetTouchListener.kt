/*
 * Shares vertical drags between an expanded bottom sheet and a RecyclerView inside it by switching
 * whether the RecyclerView's parent may intercept touches. ACTION_DOWN records the finger's y,
 * each ACTION_MOVE compares against that value and then updates it, and ACTION_UP lifts the block;
 * nothing happens unless the sheet is expanded.
 */
package evdarix.onereader

import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior

class BottomSheetTouchListener(val sheet: BottomSheetBehavior<*>) : View.OnTouchListener {
    private var lastTouchY = 0F
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        if (sheet.state == BottomSheetBehavior.STATE_EXPANDED) {
            when (event?.action) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    lastTouchY = event.y
                }
                android.view.MotionEvent.ACTION_MOVE -> {
                    when (view) {
                        is RecyclerView -> {
                            // Scrolling up -> Disallow intercept
                            // At the top of list, scrolling down -> Allow intercept
                            if (lastTouchY > event.y) {
                                view.parent.requestDisallowInterceptTouchEvent(true)
                            } else if (view.computeVerticalScrollOffset() == 0) {
                                view.parent.requestDisallowInterceptTouchEvent(false)
                            } else {
                                view.parent.requestDisallowInterceptTouchEvent(true)
                            }
                        }
                    }
                    lastTouchY = event.y
                }
                android.view.MotionEvent.ACTION_UP -> {
                    view?.parent?.requestDisallowInterceptTouchEvent(false)
                }
                else -> {}
            }
        }
        // Returning false leaves the event unconsumed, so the view still handles it normally.
        return false
    }
}
