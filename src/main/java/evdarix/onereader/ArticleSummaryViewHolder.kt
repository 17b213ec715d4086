/*
 * Binds an ArticleItem row of ArticlesAdapter to its views and applies the display mode's colors.
 * bindModel fills the texts, bookmark, reading time, image and click handler. bindColors tints the
 * same views separately, from the model's displayMode. The cover image goes through a
 * UiCancellableTask handed to the item's onItemBound callback, and the task is kept so recycle can
 * cancel it and clear Glide before the holder is reused. Title and subtitle share a three-line
 * budget, which is applied after layout through a posted call or, while layout is pending, a
 * one-shot layout listener.
 */
package evdarix.onereader

import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.text.HtmlCompat
import androidx.core.widget.ImageViewCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.evdarix.onereader.R
import com.evdarix.onereader.repository.BaseListener
import com.evdarix.onereader.utils.AppLogger
import com.evdarix.onereader.utils.hide
import com.evdarix.onereader.utils.show
import evdarix.onereader.ArticlesAdapter.ItemType
import evdarix.onereader.ArticlesAdapter.ListItemModel

class ArticleSummaryViewHolder(
    val rootView: View
) : ArticlesAdapter.ListItemViewHolder(rootView) {
    /**
     * Each view is looked up by id once, on first access, and then reused for every later bind.
     */
    private val titleView: TextView by lazy { findTitleView() }

    private val subtitleView: TextView by lazy { findSubtitleView() }

    private val rubricView: TextView by lazy { findRubricView() }

    private val readingTimeIcon: ImageView by lazy { findReadingTimeIcon() }

    private val readingTimeText: TextView by lazy { findReadingTimeText() }

    private val bookmarkIcon: ImageView by lazy { findBookmarkIcon() }

    private val articleImage: ImageView by lazy { findArticleImage() }

    private val readingGroup: Group by lazy { findReadingGroup() }

    private val separator: View by lazy { findSeparator() }

    /**
     * Task created by the last bind that had onItemBound; cleared in recycle.
     */
    private var imageRequest: UiCancellableTask? = null

    override fun bindModel(model: ListItem) {
        // Other model types are only logged, leaving the views with whatever the previous bind
        // set.
        if (model !is ArticleItem) {
            AppLogger.e(LogTags.tag(), "onModelBound: model wrong type $model")
            return
        }

        val ctx = itemView.context

        separator.visibility = if (model.showSeparator) View.VISIBLE else View.GONE

        // Rubric — colors handled in bindColors()
        rubricView.text = model.rubric?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }

        // Title + subtitle
        bindTitles(model)
        // Bookmark
        bindBookmark(model)

        // Reading time
        model.readingTime?.let { time ->
            readingTimeText.text = itemView.context.getString(R.string.or_reading_time, time)
            // A null readingTime hides the whole group, icon and text together.
            readingGroup.show()
        } ?: readingGroup.hide()

        // onItemBound decides whether an image is shown at all; without it the image view is
        // hidden.
        model.onItemBound?.let { itemBound ->
            articleImage.show()

            val placeholderRes =
                if (model.type == ItemType.ARTICLE_BIG_IMAGE) {
                    R.drawable.or_summary_big_article_holder
                } else {
                    R.drawable.or_summary_article_holder
                }
            // The placeholder is shown at once, so a reused view does not keep the previous
            // article's image while the new one loads.
            articleImage.setImageResource(placeholderRes)

            // Glide applies the crop first and the rounded corners second, so the corners are cut
            // on the cropped image.
            val coverTransform: BitmapTransformation = if (model.isFaceCropEnabled) {
                FaceCropTransformation()
            } else {
                CenterCrop()
            }
            val rounded = RoundedCorners(ctx.resources.getDimensionPixelOffset(R.dimen.mini_summary_icon_rounded_corners))

            // onItemBound receives the context and this task; a string that reaches the task's
            // listener is loaded by Glide into articleImage with the same placeholder and
            // transforms.
            val task = UiCancellableTask(object : BaseListener<String> {
                override fun onSuccessListener(bitmapName: String) {
                    super.onSuccessListener(bitmapName)
                    Glide.with(ctx)
                        .load(bitmapName)
                        .placeholder(placeholderRes)
                        .transform(coverTransform, rounded)
                        .into(articleImage)
                }
            })
            itemBound(ctx, task)
            // Store the request so we can cancel it if the VH is recycled mid-flight.
            imageRequest = task
        } ?: run {
            articleImage.hide()
        }

        // Click handlers
        model.onClick?.let { onClick ->
            itemView.setOnClickListener { view ->
                invokeClickCallback(onClick, view)
            }
        } ?: run {
            // Clearing the listener keeps a reused view from running the click of the item it
            // showed before.
            itemView.setOnClickListener(null)
        }
    }

    //region Public API

    override fun bindColors(model: ListItemModel) {
        val ctx = itemView.context
        val mode = model.displayMode

        // Separator
        separator.setBackgroundColor(model.displayMode.separatorColor(ctx))

        // Title & subtitle
        titleView.setTextColor(mode.titleColor(ctx))
        subtitleView.setTextColor(mode.subtitleColor(ctx))

        // Rubric
        rubricView.setTextColor(mode.rubricTextColor(ctx))
        // The rubric background is tinted rather than recolored, composed with SRC_OVER.
        rubricView.backgroundTintList = mode.rubricBackgroundTint(ctx)
        rubricView.backgroundTintMode = PorterDuff.Mode.SRC_OVER

        // Reading time
        val tint = mode.readingTimeTint(ctx)
        // The icon and the text share one tint list.
        ImageViewCompat.setImageTintList(readingTimeIcon, tint)
        readingTimeText.setTextColor(tint)

        // Bookmark icon tint
        ImageViewCompat.setImageTintList(bookmarkIcon, mode.bookmarkTint(ctx))
    }

    /**
     * Cancels the pending image task so that a late result does not load into a view now showing
     * another item, then clears any Glide request or image on articleImage.
     */
    override fun recycle() {
        super.recycle()
        imageRequest?.cancel()
        imageRequest = null
        Glide.with(itemView.context).clear(articleImage)
    }

    //endregion

    //region Private helpers

    private fun bindBookmark(model: ArticleItem) {
        // A null icon, which comes from a null selected value, hides the bookmark entirely.
        val iconRes = bookmarkIconRes(model)
        if (iconRes != null) {
            bookmarkIcon.show()
            bookmarkIcon.setImageResource(iconRes)
            bookmarkIcon.setOnClickListener { view -> onBookmarkClick(model, view) }
        } else {
            bookmarkIcon.hide()
        }
    }

    private fun bindTitles(model: ArticleItem) {
        titleView.text = model.title?.format(rootView.context)
        // Removes any limit left from a previous bind before the text is set, so the height
        // measured after layout reflects the full subtitle and not a cap left over from an earlier
        // item.
        subtitleView.maxLines = Int.MAX_VALUE
        subtitleView.text = model.subtitle?.format(rootView.context)
        scheduleMaxLines()
    }

    private fun scheduleMaxLines() {
        // Once the subtitle is laid out, limit its lines so that title and
        // subtitle together use at most 3 lines.
        titleView.post { updateMaxLines(3) }
    }

    /**
     * If the subtitle has not been laid out or a layout is pending, the measurement is deferred to
     * a one-shot listener; otherwise lines are counted now. Example: a height of 120 with
     * lineHeight 40 gives 3 subtitle lines; with maxLines 3 and a two-line title only 1 remains,
     * so the subtitle is capped at 1.
     */
    private fun updateMaxLines(maxLines: Int) {
        if (!subtitleView.isLaidOut || subtitleView.isLayoutRequested) {
            subtitleView.addOnLayoutChangeListener(MaxLinesLayoutListener(this, maxLines))
        } else {
            val height = subtitleView.height
            // A zero height leaves maxLines as it is.
            if (height != 0) {
                val subtitleLines = height / subtitleView.lineHeight
                val remainingSubtitleLines = maxLines - titleView.lineCount
                if (subtitleLines > remainingSubtitleLines) {
                    subtitleView.maxLines = remainingSubtitleLines
                } else {
                    subtitleView.maxLines = subtitleLines
                }
            }
        }
    }

    /**
     * selected has three cases: true gives the filled icon, false the empty one, and null no
     * bookmark.
     */
    private fun bookmarkIconRes(model: ArticleItem): Int? = when (model.selected) {
        true  -> R.drawable.ic_or_bookmark_filled
        false -> R.drawable.ic_or_bookmark_empty
        else  -> null
    }

    /**
     * Tapping the bookmark runs the item's onLongClick callback, if one is set.
     */
    private fun onBookmarkClick(item: ArticleItem, view: View) {
        item.onLongClick?.invoke()
    }

    private fun invokeClickCallback(callback: () -> Unit, view: View) {
        callback.invoke()
    }

    //endregion

    //region Private: Views

    private fun findTitleView(): TextView                = rootView.findViewById(R.id.article_title)
    private fun findSubtitleView(): TextView             = rootView.findViewById(R.id.article_subtitle)
    private fun findArticleImage(): ImageView            = rootView.findViewById(R.id.article_image)
    private fun findRubricView(): TextView               = rootView.findViewById(R.id.article_rubric_text_view)
    private fun findSeparator(): View                    = rootView.findViewById(R.id.separator)
    private fun findReadingTimeIcon(): ImageView         = rootView.findViewById(R.id.reading_time_image)
    private fun findReadingTimeText(): TextView          = rootView.findViewById(R.id.reading_time_text)
    private fun findReadingGroup(): Group                = rootView.findViewById(R.id.reading_group)
    private fun findBookmarkIcon(): ImageView            = rootView.findViewById(R.id.bookmark_image)

    /**
     * Runs the same line-cap computation as updateMaxLines once the subtitle is next laid out.
     */
    private class MaxLinesLayoutListener(
        private val holder: ArticleSummaryViewHolder,
        private val maxLines: Int
    ) : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // Removing itself first makes this listener run once; without that, each later layout
            // would rerun it, and each bind would add another listener.
            v.removeOnLayoutChangeListener(this)

            val height = holder.subtitleView.height
            if (height != 0) {
                val subtitleLines = height / holder.subtitleView.lineHeight
                val remainingSubtitleLines = maxLines - holder.titleView.lineCount
                if (subtitleLines > remainingSubtitleLines) {
                    holder.subtitleView.maxLines = remainingSubtitleLines
                } else {
                    holder.subtitleView.maxLines = subtitleLines
                }
            }
        }
    }
}
