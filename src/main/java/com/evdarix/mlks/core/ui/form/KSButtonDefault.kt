/*
 * Styles an outlined text button from the app configuration, but only when its context is a
 * KSRootActivity. The outline and the text both take the primary button colour, and the text is
 * centred on up to two lines, ending in an ellipsis. In any other context nothing is applied and
 * it stays a plain AppCompatTextView.
 */
package com.evdarix.mlks.core.ui.form

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import com.evdarix.mlks.core.KSRootActivity

/**
 * The secondary button: the primary colour as outline and text on no fill. Themed only when the
 * context is a KSRootActivity, as KSButtonPrimary.
 */
class KSButtonDefault(ctx: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    AppCompatTextView(ctx, attrs, defStyleAttr) {
    constructor(ctx: Context) : this(ctx, null)
    constructor(ctx: Context, attrs: AttributeSet?) : this(ctx, attrs, 0)

    init {
        (context as? KSRootActivity)?.let { activity ->
            val configuration = activity.appConfiguration
            val color = configuration.themePrimaryButtonBackgroundColor(activity)
            val padding = configuration.themeDefaultPadding(activity)
            // The stroke is one dp rounded to whole pixels, so density 2.75 gives 3 px, and the
            // corners are 3 dp. No fill is set, so the parent shows through.
            background = GradientDrawable().apply {
                setStroke(Math.round(resources.displayMetrics.density), color)
                cornerRadius = 3 * resources.displayMetrics.density
            }
            textSize = configuration.themePrimaryButtonFontSize()
            setTextColor(color)
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER
            setPadding(padding, Math.round(padding / 2f), padding, Math.round(padding / 2f))
        }
    }
}
