/*
 * Vertical pair of text views: a label styled with the theme's H2 values above a text styled with
 * H3 values, both built in init from the hosting KSRootActivity's appConfiguration. When the
 * context is not a KSRootActivity, both views stay null, the layout has no children and the text
 * setters do nothing. The setters forward a string resource id or a string to the matching view.
 */
package com.evdarix.mlks.core.ui.form

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.evdarix.mlks.core.KSRootActivity

class KSLabeledText(ctx: Context, attributeSet: AttributeSet?, defStyle: Int) :
    LinearLayout(ctx, attributeSet, defStyle) {
    constructor(ctx: Context) : this(ctx, null)
    constructor(ctx: Context, attributeSet: AttributeSet?) : this(ctx, attributeSet, 0)

    /**
     * Null exactly when the view was created outside a KSRootActivity; both fields are assigned
     * once, in init.
     */
    private val labelView: TextView?
    private val textView: TextView?

    init {
        val ksRootActivity = ctx as? KSRootActivity
        if (ksRootActivity != null) {
            val appConfiguration = ksRootActivity.appConfiguration
            orientation = LinearLayout.VERTICAL

            // Transparent divider, one density unit high, between label and text
            dividerDrawable = object : ColorDrawable(Color.TRANSPARENT) {
                // Height is the screen density rounded, e.g. 3 pixels at a density of 2.625.
                override fun getIntrinsicHeight(): Int {
                    return Math.round(ksRootActivity.resources.displayMetrics.density)
                }
            }
            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE

            labelView = TextView(ctx)
                .apply {
                    this.textSize = appConfiguration.themeH2FontSize()
                    this.setTextColor(appConfiguration.themeH2Color())
                    this.typeface = appConfiguration.themeH2FontFace(ksRootActivity)
                    this.layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
                .also(::addView)

            textView = TextView(ksRootActivity)
                .apply {
                    this.textSize = appConfiguration.themeH3FontSize(ksRootActivity)
                    this.setTextColor(appConfiguration.themeH3Color())
                    this.typeface = appConfiguration.themeH3FontFace(ksRootActivity)
                    // The text is drawn at 80% opacity, so it appears dimmer than the label.
                    this.alpha = 0.8f

                    // The unqualified LayoutParams resolves to LinearLayout.LayoutParams,
                    // inherited from the parent class. Its gravity centres the text horizontally
                    // within this vertical layout.
                    this.layoutParams = LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                        .apply {
                            gravity = Gravity.CENTER_HORIZONTAL
                        }
                }
                .also(::addView)
        } else {
            labelView = null
            textView = null
        }
    }

    /**
     * Changes the gravity on the label's existing layout params. It requires labelView to be
     * non-null, since casting a null params value to LayoutParams throws.
     */
    fun setLabelCentered(isLabelCentered: Boolean) {
        (labelView?.layoutParams as LayoutParams).gravity = if (isLabelCentered) {
            Gravity.CENTER_HORIZONTAL
        } else {
            Gravity.NO_GRAVITY
        }
    }

    fun setLabel(@StringRes resId: Int) {
        labelView?.setText(resId)
    }

    fun setLabel(label: String?) {
        labelView?.text = label
    }

    fun setText(@StringRes resId: Int) {
        textView?.setText(resId)
    }

    fun setText(text: String?) {
        textView?.text = text
    }

    /**
     * Has the same precondition as setLabelCentered. The label's params are created without a
     * gravity, so this returns false until setLabelCentered(true) is called.
     */
    fun isLabelCentered() = (labelView?.layoutParams as LayoutParams).gravity == Gravity.CENTER_HORIZONTAL
}
