package com.evdarix.onereader.feature.base.view

import android.content.Context
import android.content.res.Configuration
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.evdarix.onereader.R
import com.evdarix.onereader.data.DisplayMode

/** Whether this mode shows light text on a dark background; AUTO follows the system's night mode. */
fun DisplayMode.isDarkIn(context: Context): Boolean = when (this) {
    DisplayMode.DARK -> true
    DisplayMode.LIGHT -> false
    DisplayMode.AUTO -> context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

/**
 * The text of an article: its size and line spacing follow the reader's multipliers, its colour the
 * display mode. A tap outside a link toggles the reader's bars; a link goes to [clickListener].
 */
class OrTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    companion object {
        var clickListener: ((String) -> Unit)? = null
    }

    /** The size, in pixels, that a multiplier of 1 gives. */
    private var baseTextSize: Float = textSize
    private var toggleNavListener: ((Boolean?) -> Unit)? = null

    var displayMode: DisplayMode = DisplayMode.AUTO
        set(value) {
            field = value
            applyDisplayMode(value)
        }

    init {
        setOnClickListener { toggleNavListener?.invoke(null) }
        applyDisplayMode(displayMode)
    }

    fun setBaseTextSize(sizePx: Float) {
        baseTextSize = sizePx
        setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx)
    }

    fun setTextSizeMultiplier(multiplier: Double) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseTextSize * multiplier).toFloat())
    }

    fun setLineSpacingMultiplier(multiplier: Double) {
        setLineSpacing(0f, multiplier.toFloat())
    }

    fun setOnToggleNavListener(listener: (Boolean?) -> Unit) {
        toggleNavListener = listener
    }

    fun applyDisplayMode(displayMode: DisplayMode) {
        setTextColor(context.getColor(if (displayMode.isDarkIn(context)) R.color.or_article_text_dark else R.color.or_article_text_light))
    }

    /** Links are handed to [clickListener] instead of opening on their own. */
    override fun setText(text: CharSequence?, type: BufferType?) {
        val links = (text as? Spanned)?.getSpans(0, text.length, URLSpan::class.java).orEmpty()
        if (text == null || links.isEmpty()) return super.setText(text, type)
        val spannable = SpannableString(text)
        links.forEach { link ->
            val start = spannable.getSpanStart(link)
            val end = spannable.getSpanEnd(link)
            spannable.removeSpan(link)
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    clickListener?.invoke(link.url)
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        movementMethod = LinkMovementMethod.getInstance()
        super.setText(spannable, BufferType.SPANNABLE)
    }
}
