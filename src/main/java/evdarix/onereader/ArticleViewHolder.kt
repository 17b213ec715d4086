/*
 * Fills an article row with a cleaned-up title and an optional thumbnail, and routes clicks on
 * both to the caller's callback. bind picks the mini-summary image, or else the default one, and
 * shows a placeholder. It then asks the assets repository to resolve the image, which reports a
 * string through a UiCancellableTask that Glide loads with crop and rounded corners. The task is
 * kept so cancelImageLoad can cancel it and clear Glide's request on the image view.
 */
package evdarix.onereader

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.evdarix.onereader.R
import com.evdarix.onereader.data.article.ArticleImage
import com.evdarix.onereader.data.article.ArticleImageType
import com.evdarix.onereader.data.article.IArticle
import com.evdarix.onereader.repository.BaseListener
import com.evdarix.onereader.utils.hide
import com.evdarix.onereader.utils.show
import java.util.Locale

class ArticleViewHolder(private val itemView_: View) : RecyclerView.ViewHolder(itemView_) {

    /**
     * The views are looked up on first use and reused on later binds.
     */
    private val descriptionLazy: Lazy<TextView> = lazy { findDescription() }
    private val imageLazy: Lazy<ImageView> = lazy { findImage() }

    /**
     * Replaced only by binds that have an image; a bind without one leaves the earlier task here.
     */
    private var cancellableTask: UiCancellableTask? = null

    private fun onItemClick(function: (IArticle) -> Unit, article: IArticle, view: View) {
        function(article)
    }

    private fun findDescription(): TextView {
        return itemView_.findViewById<TextView>(R.id.article_description)
    }

    private fun findImage(): ImageView {
        return itemView_.findViewById<ImageView>(R.id.article_image)
    }

    private fun getDescriptionView(): TextView {
        return descriptionLazy.value
    }

    private fun getImageView(): ImageView {
        return imageLazy.value
    }

    fun bind(
        article: IArticle,
        assetsRepository: AssetsRepository,
        faceCrop: Boolean,
        articleClickListener: (IArticle) -> Unit
    ) {
        val context = itemView.context

        // Plain-text title, lowercased with only its first letter capitalized
        getDescriptionView().text = article.title?.let { HtmlCompat.fromHtml(it, 0, null, null) }
            ?.toString()
            ?.lowercase(Locale.getDefault())
            ?.replaceFirstChar { firstChar ->
                if (firstChar.isLowerCase()) {
                    // Example: the HTML title "<b>BIG news</b>" becomes "BIG news", then "big
                    // news", then "Big news"; a null title sets the text to null.
                    firstChar.titlecase(Locale.getDefault())
                } else {
                    firstChar.toString()
                }
            }

        // With neither a mini-summary nor a default image, the image view is hidden instead.
        val image = (article.images[ArticleImageType.MINI_SUMMARY] ?: article.images[ArticleImageType.DEFAULT]) as ArticleImage?

        if (image != null) {

            // The view shows the placeholder, not the previous bind's picture, until the image
            // string arrives.
            getImageView().setImageResource(R.drawable.or_mini_summary_holder)

            // faceCrop selects FaceCropTransformation over a plain center crop; either is applied
            // before the rounded corners.
            val transformation: BitmapTransformation = if (faceCrop) {
                FaceCropTransformation()
            } else {
                CenterCrop()
            }

            val roundedCorners = RoundedCorners(context.resources.getDimensionPixelOffset(R.dimen.mini_summary_icon_rounded_corners))

            cancellableTask = UiCancellableTask(object : BaseListener<String> {
                override fun onSuccessListener(result: String) {
                    super.onSuccessListener(result)
                    // Glide runs only when NetworkChecker reports the network available; otherwise
                    // the placeholder stays.
                    if (NetworkChecker.isAvailable(context)) {
                        Glide
                            .with(context)
                            .load(result)
                            .placeholder(R.drawable.or_mini_summary_holder)
                            .transform(transformation, roundedCorners)
                            .into(getImageView())
                    }
                }
            }).also { task ->
                getImageView().show()
                assetsRepository.loadArticleImage(image, itemView.context, task)
            }
        } else {
            getImageView().hide()
        }

        // One listener serves both the image and the title, passing the article bound here.
        val listener = View.OnClickListener { view -> onItemClick(articleClickListener, article, view) }

        getImageView().setOnClickListener(listener)
        getDescriptionView().setOnClickListener(listener)
    }

    /**
     * When no task was ever stored, the cancel is skipped and only Glide's request is cleared.
     */
    fun cancelImageLoad() {
        cancellableTask?.cancel()
        Glide.with(itemView.context).clear(getImageView())
    }

}
