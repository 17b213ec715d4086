/*
 * Shows one of several empty or error states for summary search results: an icon, a title, an
 * optional description and a retry button. Setting state fills these views from the state's
 * resources, and setting it to null hides the whole view. Setting displayMode recolors the
 * children and rebuilds the retry button's background. Setting onRetry installs the button's click
 * handler. Child views are looked up lazily, which works because every constructor inflates the
 * layout first.
 */
package com.evdarix.onereader.feature.summary.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.evdarix.onereader.R
import com.evdarix.onereader.data.DisplayMode
import evdarix.onereader.RippleBackgrounds
import evdarix.onereader.descriptionColor
import evdarix.onereader.iconTint
import evdarix.onereader.retryTextColor
import evdarix.onereader.retryTint
import evdarix.onereader.rippleColor
import evdarix.onereader.titleColor

/**
 * Summary search results empty view like none, error or start state.
 */
internal class SummarySearchEmptyView : LinearLayout {
    /**
     * A non-null value makes the view visible and refreshes every child. Null stores the value and
     * leaves the view GONE without touching the children.
     */
    var state: State? = null
        set(value) {
            field = value

            // The view is made visible first so that a view hidden by an earlier null reappears.
            isVisible = true
            if (value == null) {
                isGone = true
                return
            }


            iconView.setImageDrawable(ContextCompat.getDrawable(context, value.iconRes))

            // The title goes through getTitle so that SearchResultEmpty can put the search text
            // into it.
            titleView.text = value.getTitle(context)

            descriptionView.text = value.descriptionRes?.let { context.getString(it) }
            // States without a description, such as StartedState, hide this line entirely.
            descriptionView.isVisible = value.descriptionRes != null

            retryButton.isVisible = value.showRetry
        }

    /**
     * These resolve on first access, which comes after the constructor's inflate, so the IDs are
     * present by then.
     */
    private val iconView: ImageView by lazy { findViewById<ImageView>(R.id.search_empty_icon) }
    private val titleView: TextView by lazy { findViewById<TextView>(R.id.search_empty_title) }
    private val descriptionView: TextView by lazy { findViewById<TextView>(R.id.search_empty_description) }
    private val retryButton: Button by lazy { findViewById<Button>(R.id.search_empty_retry) }

    /**
     * The LIGHT default is not applied to the views until this property is assigned.
     */
    var displayMode: DisplayMode = DisplayMode.LIGHT
        set(value) {
            field = value

            iconView.imageTintList = iconTint(value, context)

            titleView.setTextColor(titleColor(value, context))
            descriptionView.setTextColor(descriptionColor(value, context))

            val background = retryTint(value, context)
            val foreground = ColorStateList.valueOf(android.R.attr.colorControlHighlight)
            val rippleColor = rippleColor(value, context)
            // The button background is rebuilt on every mode change from the mode's tint and
            // ripple colors.
            retryButton.background = RippleBackgrounds.create(24, background, foreground, rippleColor)

            retryButton.setTextColor(retryTextColor(value, context))
        }

    /**
     * The button has no click listener until this is assigned, because the default value never
     * goes through the setter.
     */
    var onRetry: () -> Unit = {}
        set(value) {
            field = value
            retryButton.setOnClickListener { options ->
                value()
            }
        }

    /**
     * Every constructor inflates the same layout into this view, so the lazy lookups succeed
     * whichever one runs.
     */
    constructor(context: Context) : super(context) {
        inflate(context, R.layout.or_summary_search_empty, this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.or_summary_search_empty, this)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.or_summary_search_empty, this)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes,
    ) {
        inflate(context, R.layout.or_summary_search_empty, this)
    }

    /**
     * Icon, texts and retry visibility shown for one empty state.
     */
    sealed class State(
        @DrawableRes val iconRes: Int,
        @StringRes val titleRes: Int,
        @StringRes val descriptionRes: Int? = null,
        val showRetry: Boolean = false,
    ) {

        /**
         * The default title is the plain string with no format arguments.
         */
        open fun getTitle(context: Context): String =
            context.getString(titleRes)

        /**
         * Title only, with no description and no retry button.
         */
        object StartedState : State(
            R.drawable.ic_or_search,
            R.string.or_summary_search_result_none_started_title,
        )

        /**
         * Shows a description and a retry button.
         */
        object ErrorState : State(
            R.drawable.ic_or_error,
            R.string.or_summary_search_result_none_error_title,
            R.string.or_summary_search_result_none_error_description,
            true,
        )

        /**
         * Like ErrorState, with its own icon and texts, and it also shows retry.
         */
        object InternetErrorState : State(
            R.drawable.ic_or_error_internet,
            R.string.or_summary_search_result_none_error_internet_title,
            R.string.or_summary_search_result_none_error_internet_description,
            true,
        )

        /**
         * This is a data class, so two results with the same search text are equal. The title
         * format receives searchText, so the text "foo" is inserted into the title string.
         */
        data class SearchResultEmpty(
            val searchText: String,
        ) : State(
            R.drawable.ic_or_search,
            R.string.or_summary_search_result_none_title,
            R.string.or_summary_search_result_none_subtitle,
        ) {
            override fun getTitle(context: Context): String =
                context.getString(titleRes, searchText)
        }

        /**
         * Title only, with no description and no retry button.
         */
        object LengthErrorState : State(
            R.drawable.ic_or_search,
            R.string.or_summary_search_result_none_error_length_title,
        )
    }
}
