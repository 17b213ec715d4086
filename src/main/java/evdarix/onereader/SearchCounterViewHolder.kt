/*
 * Shows the number of search results in a counter text. Bind and update take the same path: cast
 * the item, check it is a ResultsHeader, then set a plural-aware count and a text color chosen for
 * the header's display mode. A wrong type is logged as an error and leaves the view unchanged.
 */
package evdarix.onereader

import android.view.View
import android.widget.TextView
import com.evdarix.onereader.R
import com.evdarix.onereader.utils.AppLogger

class SearchCounterViewHolder(private val rootView: View) : ArticlesAdapter.ListItemViewHolder(rootView) {

    companion object {

        private val TAG: String = SearchCounterViewHolder::class.java.simpleName
    }

    /**
     * Found once on first use and reused on every later bind.
     */
    private val counterLazy: Lazy<TextView> = lazy { findCounter() }

    private fun findCounter(): TextView {
        return rootView.findViewById<TextView>(R.id.counter)
    }

    private fun getCounter(): TextView {
        return counterLazy.value
    }

    private fun bindCounterModel(model: ArticlesAdapter.ListItemModel) {
        if (model !is ResultsHeader) {
            AppLogger.e(TAG, "onModelBound: model wrong type $model")
            return
        }

        val resources = itemView.context.resources

        // The count is passed twice, once to choose the plural form and once as the format
        // argument, so a count of 1 and a count of 5 can read differently.
        getCounter().text = resources.getQuantityString(
            R.plurals.or_summary_search_result_item_count,
            model.count,
            model.count
        )

        val counter = getCounter()
        val displayMode = model.displayMode
        val context = rootView.context
        counter.setTextColor(DisplayModeColors2.resolveTextColor(displayMode, context))
    }

    private fun refreshCounterModel(model: ArticlesAdapter.ListItemModel) {
        bindCounterModel(model)
    }

    override fun bindModel(item: ListItem) {
        bindCounterModel(item as ArticlesAdapter.ListItemModel)
    }

    override fun updateModel(item: ListItem) {
        refreshCounterModel(item as ArticlesAdapter.ListItemModel)
    }

}
