/*
 * Shows one article image with an optional caption inside the article list. bindModel builds a
 * Glide request, sizes the image view, then either starts the load at once or waits for a layout
 * pass through ImageLayoutChangeListener, which fires once. The caption follows the model's
 * display mode and text-selection setting. recycle cancels the Glide request so a reused view does
 * not keep the previous image.
 */
package evdarix.onereader

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evdarix.onereader.R
import com.evdarix.onereader.feature.article.model.ArticleNativeImageModel
import com.evdarix.onereader.utils.AppLogger
import com.evdarix.onereader.utils.hide
import com.evdarix.onereader.utils.show
import evdarix.onereader.ArticleNativeAdapter.ArticleItemView
import evdarix.onereader.ArticleNativeAdapter.BaseAdapterHolder

class ArticleImageViewHolder(view: View) : BaseAdapterHolder<ArticleItemView>(view) {

    /**
     * Holds the last bound URL. The click listener reads this field when tapped, not when it was
     * set.
     */
    private val binding = ArticleImageBinding.bind(view)

    private val imageHeight by lazy { itemView.resources.getDimensionPixelOffset(R.dimen.or_article_image_height) }

    private var imageUrl: String = ""

    override fun bindModel(model: ArticleItemView) {
        if (model !is ArticleNativeImageModel) {
            AppLogger.d(TAG, "onModelBound: model wrong type $model")
            return
        }

        // Example: width 800, height 1200, maximum height 600 gives a view height of 600 and scale
        // 0.667, so Glide decodes at 400 x 600.
        imageUrl = model.imageContent.url

        var requestBuilder = Glide.with(binding.articleImage)
            .load(imageUrl)
            .priority(Priority.HIGH)
            .diskCacheStrategy(DiskCacheStrategy.DATA)

        // When the caption helper returns an empty string, the caption view is hidden, so no blank
        // row is shown.
        val caption = ImageCaptionHelper.caption(model.imageContent)
        if (caption.isEmpty()) {
            binding.imageCaption.hide()
        } else {
            binding.imageCaption.text = caption
            binding.imageCaption.show()
        }

        binding.articleImage.setOnClickListener { view ->
            model.onClickListener?.invoke(binding.articleImage, imageUrl)
        }

        // Face cropping is only applied to images wider than 400 px
        if (model.isFaceCropEnabled && model.imageContent.width > 400) {
            // Fills the full item width and the maximum height; the image decodes at the laid-out
            // size of the image view.
            requestBuilder = requestBuilder.transform(FaceCropTransformation())
            // Sizes are set on the existing layout params without calling setLayoutParams. They
            // take effect at the next layout, which the load below waits for.
            binding.articleImage.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            binding.articleImage.layoutParams.height = getMaxImageHeight()
        } else {
            // The view height is the image's own height, capped at the maximum, so short images
            // are not stretched.
            val height = if (model.imageContent.height > getMaxImageHeight()) {
                getMaxImageHeight()
            } else {
                model.imageContent.height
            }
            binding.articleImage.layoutParams.height = height
            // The width is scaled by the image's aspect ratio, so the override keeps its
            // proportions at the capped height.
            val imageScale = model.imageContent.width.toFloat() / model.imageContent.height
            requestBuilder = requestBuilder.dontTransform()
                .override((height * imageScale).toInt(), height)
        }

        // Load only once the image view has been laid out
        if (binding.articleImage.isLaidOut && !binding.articleImage.isLayoutRequested) {
            // If the view is already laid out with no layout pending, its size is final and the
            // request can run now.
            requestBuilder.into(binding.articleImage)
        } else {
            binding.articleImage.addOnLayoutChangeListener(
                ImageLayoutChangeListener(
                    requestBuilder
                )
            )
        }

        applyDisplayMode(model)
        setTextSelectable(model.isArticleTextSelectable)
    }

    override fun applyDisplayMode(model: ArticleItemView) {
        binding.imageCaption.applyDisplayMode(model.displayMode)
    }

    private fun setTextSelectable(enable: Boolean) {
        binding.imageCaption.setTextIsSelectable(enable)
    }

    /**
     * Returns the height from the dimension resource. It is read on first use and cached by the
     * lazy field.
     */
    fun getMaxImageHeight(): Int = imageHeight

    override fun recycle() {
        super.recycle()
        // Clearing the target cancels any request still running, so a late result cannot land in a
        // view that now shows another item.
        Glide.with(binding.articleImage).clear(binding.articleImage)
    }

    /**
     * Holds a prepared request until the view has been laid out. It removes itself before loading,
     * so each listener starts the load only once.
     */
    private inner class ImageLayoutChangeListener(private val options: RequestBuilder<Drawable>) :
        View.OnLayoutChangeListener {

        override fun onLayoutChange(
            view: View,
            left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            view.removeOnLayoutChangeListener(this)
            options.into(binding.articleImage)
        }
    }

    companion object {
        private val TAG: String = ArticleImageViewHolder::class.java.simpleName
    }
}
