package evdarix.onereader

/**
 * Fields other than type default to null, so each item type sets only what it shows.
 */
internal class ArticleItem(
    override var type: ArticlesAdapter.ItemType,
    val title: String? = null,
    val subtitle: String? = null,
    val rubric: String? = null,
    val readingTime: String? = null,
    var selected: Boolean? = null,
    val isFaceCropEnabled: Boolean = false,
    var onClick: (() -> Unit)? = null,
    var onLongClick: (() -> Unit)? = null,
    val onItemBound: ((Int, Boolean) -> Unit)? = null
) : ArticlesAdapter.ListItemModel(type)
