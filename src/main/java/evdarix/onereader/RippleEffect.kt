/*
 * Draws a touch ripple: a filled circle grows from a point, and a white ring arc sweeps around it
 * before both fade out. startAt fixes the center and the timeline: grow for 200 ms, hold until 700
 * ms, then fade for 300 ms. The owner calls draw on each frame, and draw works out the radius and
 * alphas from the wall clock; it draws nothing until show or showReversed sets the effect running.
 * When a finished callback is given, a ValueAnimator calls it on every update for up to
 * RIPPLE_DURATION ms, which lets the owner redraw. startAt reads the reversed flag, so show or
 * showReversed should come first.
 */
package evdarix.onereader

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import com.evdarix.onereader.utils.AppLogger
import kotlin.math.roundToInt

class RippleEffect {

    companion object {

        val TAG = RippleEffect::class.java.simpleName

        private const val RIPPLE_DURATION = 2000f

        // Quadratic ease-out curve
        private fun easeWith(currentTime: Float): Float {

            // Maps t in [0,1] onto [0,1], fast at first. For example, t=0.5 gives
            // -0.5*(0.5-2)=0.75.
            return -1f * currentTime * (currentTime - 2)

        }

    }

    private var centerX: Float = 0f
    private var centerY: Float = 0f

    private val density = Resources.getSystem().displayMetrics.density
    private val rippleWidthPx = (density * 8).roundToInt()
    /**
     * The full grown radius in pixels, 80dp, so a density of 2 gives 160 px.
     */
    private val rippleMaxRadiusPx by lazy { (density * 80f).roundToInt() }
    private val rippleRingF = 0.82f

    private var isRunning: Boolean = false
    private var start: Long = 0
    private var fadeStart: Long = 0
    private var growEnd: Long = 0
    private var end: Long = 0
    private var reversedAnimation: Boolean = false

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val arcBounds = RectF()
    private val dirtyRect = Rect()

    private var mInvalidateAnimation: ValueAnimator? = null

    init {

        fillPaint.isDither = true
        fillPaint.style = Paint.Style.FILL
        fillPaint.color = -10198173

        fillPaint.alpha = 130
        fillPaint.strokeWidth = rippleWidthPx.toFloat()

        strokePaint.isDither = true
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeCap = Paint.Cap.BUTT
        strokePaint.strokeJoin = Paint.Join.BEVEL
        strokePaint.color = Color.WHITE
        strokePaint.strokeWidth = rippleWidthPx.toFloat()

    }

    private val handler = Handler(Looper.getMainLooper())

    private var mPostAction: Runnable? = null
    private var mFinishAction: Runnable? = null

    private fun updateBounds(radius: Int) {

        // The ring sits at 82% of the circle's radius. arcBounds becomes the square around it, and
        // dirtyRect the same square rounded out to whole pixels.
        val ringRadius = (radius * rippleRingF).roundToInt()

        val top = centerY - ringRadius
        val left = centerX - ringRadius

        arcBounds.set(left, top, left + ringRadius * 2, top + ringRadius * 2)
        arcBounds.roundOut(dirtyRect)

    }

    private fun animate(running: Boolean, reversed: Boolean, finished: Runnable?, post: Runnable?) {

        isRunning = running
        reversedAnimation = reversed

        // The previous animator is cleared before the new callbacks are stored, so the old
        // finished callback runs once and the new one is not run by mistake.
        clearAnimation()

        mFinishAction = finished
        mPostAction = post

        val finishedUI = finished

        mInvalidateAnimation = if (finishedUI != null) {

            ValueAnimator.ofFloat(0f, 1f).clone().apply {

                duration = RIPPLE_DURATION.toLong()
                // Calls finished on every frame, and stops the animator once draw has marked the
                // ripple as no longer running.
                addUpdateListener {
                    finishedUI.run()
                    if (!isRunning) {
                        clearAnimation()
                    }
                }

                addListener(object : Animator.AnimatorListener {

                    override fun onAnimationStart(animation: Animator) {}

                    override fun onAnimationEnd(animation: Animator) {

                        // Only the current animator may clear, so an older animator ending late
                        // cannot tear down a newer one.
                        if (animation == mInvalidateAnimation) {
                            clearAnimation()
                        }

                    }

                    override fun onAnimationCancel(animation: Animator) {

                        // Handle canceling as an end
                        finishedUI.run()

                    }

                    override fun onAnimationRepeat(animation: Animator) {}

                })

            }

        } else {
            null
        }

        // A previous fade may have left the alphas low, so they are reset for the new run.
        if(isRunning) {

            AppLogger.AppLogChannel.e(TAG, "isRunning :== " + isRunning)

            fillPaint.alpha = 130
            strokePaint.alpha = 255

        }

        AppLogger.AppLogChannel.e(TAG, "mInvalidateAnimation :== " + mInvalidateAnimation)


        mInvalidateAnimation?.start()

    }

    private fun clearAnimation() {

        if (mInvalidateAnimation != null) {

            // Any pending finished callback runs exactly once here, then is dropped.
            val finished = mFinishAction

            if (finished != null) {

                finished.run()

            }
            mFinishAction = null

            val animation = mInvalidateAnimation as ValueAnimator
            mInvalidateAnimation = null

            // Listeners are removed before cancel, so cancelling does not re-enter this method
            // through onAnimationEnd.
            with(animation) {
                removeAllListeners()
                removeAllUpdateListeners()
                cancel()
            }
        }
    }

    fun show(finished: Runnable?, post: Runnable?) {

        animate(true, false, finished, post)

    }

    fun showReversed(finished: Runnable?) {

        animate(true, true, finished, null)

    }

    fun cancel() {

        // With isRunning false, draw stops, and clearAnimation runs any pending finished callback.
        // No new animator is created.
        animate(false, false, null, null)
        AppLogger.AppLogChannel.d(TAG, "Cancel")

    }

    fun draw(canvas: Canvas) {

        if (!isRunning) return

        val time = System.currentTimeMillis()
        // Each phase fraction is clamped to [0,1]: grow over start..growEnd (eased), ring sweep
        // over growEnd..fadeStart, fade over fadeStart..end.
        val growAnim = easeWith(1.0.coerceAtMost(0.0.coerceAtLeast((time - start) / (growEnd - start.toDouble()))).toFloat())
        val fadeAnim = 1.0.coerceAtMost(0.0.coerceAtLeast((time - growEnd) / (fadeStart - growEnd.toDouble()))).toFloat()
        val opt = 1.0.coerceAtMost(0.0.coerceAtLeast((time - fadeStart) / (end - fadeStart.toDouble()))).toFloat()

        // Forward mode keeps growing while it fades; reversed mode shrinks back. For example,
        // halfway through the fade, forward gives a factor of 1.5 and reversed gives 0.5.
        val radiusFactor = (if (reversedAnimation) -opt * 1.0f else opt * 1.0f) + growAnim

        with(canvas) {

            val radius = Math.round(rippleMaxRadiusPx * radiusFactor)

            updateBounds(radius)

            // Alphas stay full while growing and, in forward mode, while the ring sweeps. After
            // that they fall linearly, so opt=0.5 gives stroke 128 and fill 65.
            if (growAnim < 1f) {

                strokePaint.alpha = 255
                fillPaint.alpha = 130

            } else if (fadeAnim < 1f && !reversedAnimation) {

                strokePaint.alpha = 255
                fillPaint.alpha = 130

            } else if (opt < 1f) {

                // The post action is queued once on the main thread, 50 ms after the fade is first
                // drawn.
                val r = mPostAction

                r?.let {
                    mPostAction = null
                    handler.postDelayed(it, 50)
                }

                strokePaint.alpha = (255f - 255f * opt).roundToInt()
                fillPaint.alpha = (130f - opt * 130f).roundToInt()

            } else {

                // Once the fade is complete the ripple stops, and later draw calls return at once.
                isRunning = false

            }

            val fCenterX = centerX

            val fCenterY = centerY

            drawCircle(fCenterX, fCenterY, radius.toFloat(), this@RippleEffect.fillPaint)

            // The ring is drawn only in forward mode, sweeping clockwise from the top (270°)
            // through 360*fadeAnim degrees.
            if (fadeAnim > 0 && !reversedAnimation) {
                drawArc(arcBounds, 270f, 360 * fadeAnim, false, this@RippleEffect.strokePaint)
            }

        }

    }

    fun startAt(x: Float, y: Float) {

        val currentTime = System.currentTimeMillis()

        start = currentTime
        growEnd = currentTime + 200
        // Reversed mode has no hold, so the fade starts right after growing: 500 ms in all instead
        // of 1000.
        fadeStart = if (reversedAnimation) {
            growEnd
        } else {
            currentTime + 700
        }
        end = fadeStart + 300

        centerX = x
        centerY = y

       updateBounds(rippleMaxRadiusPx)
    }

}
