package com.evdarix.onereader.utils

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.view.doOnLayout
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.onereader.R

private const val ANIMATION_DURATION = 300L

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

fun View.updateVisibility(visible: Boolean) {
    if (visible) show() else hide()
}

/** The view's laid-out size, or null while it has not been measured yet. */
val View.size: Size?
    get() = if (width > 0 && height > 0) Size(width, height) else null

fun View.animateAlpha(alpha: Float, duration: Long = ANIMATION_DURATION) {
    animate().alpha(alpha).setDuration(duration).start()
}

fun View.animateEnterAlpha() {
    alpha = 0f
    show()
    animateAlpha(1f)
}

fun View.animateExitAlpha() {
    animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction { hide() }.start()
}

fun View.animateBottomMargin(bottomMargin: Int) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    ValueAnimator.ofInt(params.bottomMargin, bottomMargin).apply {
        duration = ANIMATION_DURATION
        addUpdateListener {
            params.bottomMargin = it.animatedValue as Int
            layoutParams = params
        }
    }.start()
}

/** Animates the colour from [startColor] to [endColor], or back when [reverse]. */
private fun View.animateColor(@ColorRes startColor: Int, @ColorRes endColor: Int, reverse: Boolean, apply: (Int) -> Unit) {
    val start = ContextCompat.getColor(context, startColor)
    val end = ContextCompat.getColor(context, endColor)
    ValueAnimator.ofObject(ArgbEvaluator(), if (reverse) end else start, if (reverse) start else end).apply {
        duration = ANIMATION_DURATION
        addUpdateListener { apply(it.animatedValue as Int) }
    }.start()
}

fun View.animateBackgroundTintChange(@ColorRes startColor: Int, @ColorRes endColor: Int, reverse: Boolean) =
    animateColor(startColor, endColor, reverse) { backgroundTintList = ColorStateList.valueOf(it) }

fun TextView.animateTextColorChange(@ColorRes startColor: Int, @ColorRes endColor: Int, reverse: Boolean) =
    animateColor(startColor, endColor, reverse) { setTextColor(it) }

/** Slides the view up out of sight when [hidden], back to its place otherwise (once it has its height). */
fun View.translateToTop(hidden: Boolean) = doOnLayout {
    animate().translationY(if (hidden) -height.toFloat() else 0f).setDuration(ANIMATION_DURATION).start()
}

/** Slides the view down by [toBottom] when [hidden], or to [toTop] otherwise. */
fun View.translateToBottom(hidden: Boolean, toBottom: Float, toTop: Float) {
    animate().translationY(if (hidden) toBottom else toTop).setDuration(ANIMATION_DURATION).start()
}

/** Slides the view in from off its right edge. */
fun View.translateFromRightToLeft() {
    translationX = width.toFloat()
    show()
    animate().translationX(0f).setDuration(ANIMATION_DURATION).start()
}

/** Slides the view out past its right edge, then [onEnd]. */
fun View.translateFromLeftToRight(onEnd: () -> Unit = {}) {
    animate().translationX(width.toFloat()).setDuration(ANIMATION_DURATION).withEndAction(onEnd).start()
}

private fun View.translateWithAlpha(fromX: Float, toX: Float, fromAlpha: Float, toAlpha: Float, onEnd: () -> Unit) {
    translationX = fromX
    alpha = fromAlpha
    animate().translationX(toX).alpha(toAlpha).setDuration(ANIMATION_DURATION).withEndAction(onEnd).start()
}

fun View.translateFromLeftToCurrentPositionWithAlpha(onEnd: () -> Unit = {}) =
    translateWithAlpha(-width.toFloat(), 0f, 0f, 1f, onEnd)

fun View.translateFromRightToCurrentPositionWithAlpha(onEnd: () -> Unit = {}) =
    translateWithAlpha(width.toFloat(), 0f, 0f, 1f, onEnd)

fun View.translateFromCurrentPositionToLeftWithAlpha(onEnd: () -> Unit = {}) =
    translateWithAlpha(0f, -width.toFloat(), 1f, 0f, onEnd)

fun View.translateFromCurrentPositionToRightWithAlpha(onEnd: () -> Unit = {}) =
    translateWithAlpha(0f, width.toFloat(), 1f, 0f, onEnd)

/**
 * A page swipe needs a longer drag than the RecyclerView's default touch slop, so a slightly
 * slanted drag on a zoomed page is not taken for a swipe. Applied once per view.
 */
fun RecyclerView.reduceDragSensitivityOnce() {
    if (getTag(R.id.tagDragSensitivityReduced) == true) return
    setTag(R.id.tagDragSensitivityReduced, true)
    val touchSlopField = RecyclerView::class.java.getDeclaredField("mTouchSlop")
    touchSlopField.isAccessible = true
    touchSlopField.setInt(this, touchSlopField.getInt(this) * DRAG_SENSITIVITY_FACTOR)
}

private const val DRAG_SENSITIVITY_FACTOR = 4

fun ProgressBar.setProgressWithAnimation(value: Int) {
    setProgress(value, true)
}
