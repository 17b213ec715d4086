package evdarix.onereader

import android.view.View

/**
 * The blocks of one native article, as ArticleFragment lists them: the native adapter under the
 * names its holders use.
 */
class ArticleAdapter : ArticleNativeAdapter() {

    typealias ArticleItemView = ArticleNativeAdapter.ArticleItemView
    typealias HeaderType = ArticleNativeAdapter.ModelType
    typealias BaseAdapterHolder = ArticleNativeAdapter.ItemHolder

    /** A holder that binds the whole item on [bindModel] and restyles it on [updateModel]. */
    abstract class BaseItemViewHolder(view: View) : ArticleNativeAdapter.ItemHolder(view) {
        abstract fun bindModel(item: ListItem)
        abstract fun updateModel(item: ListItem)

        override fun bind(item: ListItem) = bindModel(item)
        override fun rebind(item: ListItem) = updateModel(item)
    }
}
