package com.evdarix.onereader.feature.base.view

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.evdarix.onereader.R
import com.evdarix.onereader.data.error.ReaderError

/**
 * What the articles reader shows instead of its pages when they could not be loaded: the error's
 * message and, when a retry is given, a button for it.
 */
class OrFallbackView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val message = TextView(context).apply { gravity = Gravity.CENTER }
    private val retryButton = Button(context).apply { setText(R.string.or_retry) }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(message)
        addView(retryButton)
        visibility = GONE
    }

    fun showError(error: ReaderError, onRetry: (() -> Unit)? = null) {
        message.text = error.message ?: context.getString(R.string.or_article_error)
        retryButton.visibility = if (onRetry == null) GONE else VISIBLE
        retryButton.setOnClickListener { onRetry?.invoke() }
        visibility = VISIBLE
    }

    fun reset() {
        visibility = GONE
    }

    private val closeButton = Button(context).apply { setText(R.string.or_close) }

    /**
     * The page reader's form: a product that can't be read shows its [title], [message] and
     * [icon], a retry when [onRetry] is given, and a close button calling [onClose].
     */
    fun showError(title: String, message: String, @DrawableRes icon: Int, onRetry: (() -> Unit)?, onClose: () -> Unit) {
        this.message.text = "$title\n$message"
        this.message.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
        retryButton.visibility = if (onRetry == null) GONE else VISIBLE
        retryButton.setOnClickListener { onRetry?.invoke() }
        if (closeButton.parent == null) addView(closeButton)
        closeButton.setOnClickListener { onClose() }
        visibility = VISIBLE
    }
}
