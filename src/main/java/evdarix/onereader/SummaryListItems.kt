package evdarix.onereader

/**
 * A rubric chip of the summary; [onClick] selects it.
 */
class RubricItem(val title: String) : RubricsAdapter.ListItemModel() {
    var isSelected: Boolean = false
    var onClick: (() -> Unit)? = null
}

/** A grey chip shown while the rubrics load. */
class SmallPlaceholderItem(val isGrid: Boolean) : RubricsAdapter.ListItemModel()

/** A grey row shown while the articles load. */
class ArticlePlaceholderItem(val isGrid: Boolean) : ArticlesAdapter.ListItemModel(ArticlesAdapter.ItemType.PLACEHOLDER)

/** The first row of search results: how many articles were found. */
class ResultsHeader(type: ArticlesAdapter.ItemType, val count: Int) : ArticlesAdapter.ListItemModel(type)
