package evdarix.onereader

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable

/**
 * Rounded button backgrounds that ripple when pressed.
 */
object RippleBackgrounds {

    /**
     * A shape with corners of [cornerRadiusDp] filled with [background], [foreground] drawn over
     * it, rippling in [rippleColor].
     */
    fun create(cornerRadiusDp: Int, background: ColorStateList, foreground: ColorStateList, rippleColor: ColorStateList): Drawable {
        val radius = cornerRadiusDp * Resources.getSystem().displayMetrics.density
        fun shape(color: ColorStateList) = GradientDrawable().apply {
            cornerRadius = radius
            this.color = color
        }
        return RippleDrawable(rippleColor, LayerDrawable(arrayOf(shape(background), shape(foreground))), shape(ColorStateList.valueOf(-1)))
    }
}
