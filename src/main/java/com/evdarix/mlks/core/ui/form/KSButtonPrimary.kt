/*
 * Text view styled as a primary button from the theme values in the hosting KSRootActivity's
 * appConfiguration. It gets a rounded background, font settings, at most two centred lines with an
 * end ellipsis, and padding. Styling is applied once in init; any other context leaves the view
 * unstyled.
 */
package com.evdarix.mlks.core.ui.form

import android.content.Context
import android.graphics.drawable.PaintDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import com.evdarix.mlks.core.KSRootActivity

class KSButtonPrimary(ctx: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    AppCompatTextView(ctx, attrs, defStyleAttr) {
    constructor(ctx: Context) : this(ctx, null)
    constructor(ctx: Context, attrs: AttributeSet?) : this(ctx, attrs, 0)

    init {
        // as? yields null for any context that is not itself a KSRootActivity, including a wrapper
        // around one, and the let block below is then skipped.
        val parentContext = context.let {
            it as? KSRootActivity
        }

        parentContext
            ?.let { ksRootActivity ->
                val appConfiguration = ksRootActivity.appConfiguration
                // Vertical padding is half the default padding, rounded. For example, a default of
                // 15 gives 7.5 and then 8; horizontal padding uses the full default.
                val padding = Math.round(appConfiguration.themeDefaultPadding(ksRootActivity) / 2.toFloat())
                val defaultPadding = appConfiguration.themeDefaultPadding(ksRootActivity)

                val paintDrawable = PaintDrawable(appConfiguration.themePrimaryButtonBackgroundColor(context)).apply {
                    // The radius is 3 scaled by screen density, e.g. 6 pixels at a density of 2.0.
                    setCornerRadius(3 * resources.displayMetrics.density)
                }

                this.background = paintDrawable
                this.textSize = appConfiguration.themePrimaryButtonFontSize()
                this.typeface = appConfiguration.themePrimaryButtonFontFace(ksRootActivity)
                this.setTextColor(appConfiguration.themePrimaryButtonTextColor())
                this.maxLines = 2
                this.ellipsize = TextUtils.TruncateAt.END
                this.gravity = Gravity.CENTER

                this.setPadding(
                    defaultPadding,
                    padding,
                    defaultPadding,
                    padding
                )
            }
    }
}
