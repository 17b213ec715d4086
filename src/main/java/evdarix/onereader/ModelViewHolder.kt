/*
 * Holder whose bind paths only cast the item to ArticleItemView, throwing ClassCastException for
 * other items, and then do nothing.
 */
package evdarix.onereader

import android.view.View

internal class ModelViewHolder(itemView: View) : ArticleAdapter.BaseAdapterHolder(itemView) {

    override fun bind(item: ListItem) {
        bindModel(item as ArticleAdapter.ArticleItemView)
    }

    fun bindModel(model: ArticleAdapter.ArticleItemView) { }

    override fun bindItem(item: ListItem) {
        onBindModel(item as ArticleAdapter.ArticleItemView)
    }

    fun onBindModel(model: ArticleAdapter.ArticleItemView) { }

}
