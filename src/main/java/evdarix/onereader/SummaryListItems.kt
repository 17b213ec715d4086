package evdarix.onereader

import androidx.annotation.DrawableRes
import com.evdarix.onereader.R

/**
 * A rubric chip of the summary; [onClick] selects it.
 */
class RubricItem(val title: String) : RubricsAdapter.ListItemModel() {
    var isSelected: Boolean = false
    var onClick: (() -> Unit)? = null
}

/** A grey chip shown while the rubrics load; [placeholder] is its image as a page list row. */
class SmallPlaceholderItem(val isGrid: Boolean) : RubricsAdapter.ListItemModel() {
    @DrawableRes
    val placeholder: Int = R.drawable.or_flatplan_holder
}

/** A grey row shown while the articles load. */
class ArticlePlaceholderItem(val isGrid: Boolean) : ArticlesAdapter.ListItemModel(ArticlesAdapter.ItemType.PLACEHOLDER)

/** The first row of search results: how many articles were found. */
class ResultsHeader(type: ArticlesAdapter.ItemType, val count: Int) : ArticlesAdapter.ListItemModel(type)
