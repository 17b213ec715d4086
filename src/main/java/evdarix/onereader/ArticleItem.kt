/*
 * Holds what one row of the articles list shows, plus optional click, long-click and bind
 * callbacks, under the item type given to the base model.
 */
package evdarix.onereader

import android.content.Context

class ArticleItem(
    override var type: ArticlesAdapter.ItemType,
    val title: String? = null,
    val subtitle: String? = null,
    val rubric: String? = null,
    val readingTime: Int? = null,
    var selected: Boolean? = null,
    val isFaceCropEnabled: Boolean = false,
    var onClick: (() -> Unit)? = null,
    var onLongClick: (() -> Unit)? = null,
    val onItemBound: ((Context, UiCancellableTask) -> Unit)? = null
) : ArticlesAdapter.ListItemModel(type) {
    /**
     * Starts true and is mutable, so a row's separator can be hidden after construction.
     */
    var showSeparator: Boolean = true
}
