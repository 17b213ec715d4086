/*
 * Binds a no-image article header item into its row. The bind path hands the item to the header
 * view, applies its display mode and wires a row click to the item's nav-toggle callback. The
 * update path only reapplies the display mode. Both paths log and stop unless the item is a
 * no-image native header model.
 */
package evdarix.onereader

import android.view.View
import com.evdarix.onereader.feature.article.model.ArticleNativeHeaderModel
import com.evdarix.onereader.utils.AppLogger

class ArticleHeaderViewHolder(view: View) : ArticleAdapter.BaseItemViewHolder(view) {

    companion object {

        private val TAG: String = ArticleHeaderViewHolder::class.java.simpleName
    }

    private val binding: ArticleHeaderBinding = ArticleHeaderBinding.bind(view)

    /**
     * Invokes the model's nav-toggle callback with null; nothing happens when the model has no
     * callback.
     */
    private fun onNavToggleClicked(model: ArticleAdapter.ArticleItemView, view: View) {
        (model.onToggleNavListener)?.invoke(null)
    }

    private fun bindHeaderModel(model: ArticleAdapter.ArticleItemView) {
        if (model !is ArticleNativeHeaderModel || model.type != ArticleAdapter.HeaderType.NO_IMAGE_HEADER) {
            AppLogger.d(TAG, "onModelBound: model wrong type $model")
            return
        }

        binding.header.setModel(model)
        updateHeaderModel(model)

        binding.root.setOnClickListener { view -> onNavToggleClicked(model, view) }
    }

    private fun updateHeaderModel(model: ArticleAdapter.ArticleItemView) {
        if (model !is ArticleNativeHeaderModel || model.type != ArticleAdapter.HeaderType.NO_IMAGE_HEADER) {
            AppLogger.d(TAG, "onModelUpdated: model wrong type $model")
            return
        }

        binding.header.applyDisplayMode(model.displayMode)
    }

    /**
     * The cast throws if the item is not an article item view; only the type check inside handles
     * other mismatches.
     */
    override fun bindModel(item: ListItem) {
        bindHeaderModel(item as ArticleAdapter.ArticleItemView)
    }

    override fun updateModel(item: ListItem) {
        updateHeaderModel(item as ArticleAdapter.ArticleItemView)
    }

}
