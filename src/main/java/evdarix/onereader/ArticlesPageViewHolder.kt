/*
 * Shows an ArticlesPageWebModel in a web view for ArticleAdapter3, binding its layout once in
 * init. Insets reach the root view through a callback registered there, which feeds applyInsets.
 * Binding a model loads its url. Updating it pushes its listener, spacing, text size and display
 * mode onto the web view.
 */
package evdarix.onereader

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import com.evdarix.onereader.feature.article.model.ArticlesPageWebModel
import com.evdarix.onereader.utils.AppLogger

class ArticlesPageViewHolder(view: View) : ArticleAdapter3.BaseAdapterHolder<ArticleAdapter3.DisplayModel>(view) {

    companion object {
        private val TAG = ArticlesPageViewHolder::class.java.simpleName

        /**
         * Passes all four inset edges unchanged to InsetsHelper, and does nothing when the binding
         * or its root is null.
         */
        private fun applyInsets(holder: ArticlesPageViewHolder, insets: Insets) {
            val binding = holder.binding ?: return
            binding.root?.let { webView ->
                val top = insets.top
                val bottom = insets.bottom
                InsetsHelper.applyInsets(
                        webView,
                        insets.left,
                        insets.right,
                        top,
                        bottom
                )
            }
        }
    }

    var binding: ArticlesPageWebBinding? = null

    init {
        binding = ArticlesPageWebBinding.bind(view)
        // The callback is registered before the request below, so the requested inset pass can
        // reach it.
        binding?.root?.let { mainView ->
            InsetsHelper.doOnApplyInsets(mainView) { insets -> applyInsets(this, insets) }
        }
        binding?.root?.let { ViewCompat.requestApplyInsets(it) }
    }

    override fun onModelBound(model: ArticleAdapter3.DisplayModel) {
        // Any other DisplayModel subtype is logged and ignored, which leaves the web view as it
        // was.
        val articlesPageWebModel = model as? ArticlesPageWebModel ?: run {
            AppLogger.d(TAG, "onModelBound: model wrong type $model")
            return
        }
        binding?.webView?.loadUrl(articlesPageWebModel.url)
    }

    override fun onModelUpdated(model: ArticleAdapter3.DisplayModel) {
        val articlesPageWebModel = model as? ArticlesPageWebModel ?: run {
            AppLogger.d(TAG, "onModelUpdated: model wrong type $model")
            return
        }
        binding?.webView?.apply {
            // Each nullable setting is applied only when it is set, so a null keeps the web view's
            // current value; the multipliers are widened to Double.
            articlesPageWebModel.onToggleNavListener?.let { setHideNavListener(it) }
            articlesPageWebModel.lineSpacingMultiplier?.let { setLineSpacingMuliplier(it.toDouble()) }
            articlesPageWebModel.textSizeMultiplier?.let { setTextSizeMultiplier(it.toDouble()) }
            setDisplayMode(articlesPageWebModel.displayMode)
        }
    }
}
