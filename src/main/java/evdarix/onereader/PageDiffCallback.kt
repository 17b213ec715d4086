package evdarix.onereader

import androidx.recyclerview.widget.DiffUtil
import com.evdarix.onereader.data.product.Page

internal class PageDiffCallback : DiffUtil.ItemCallback<Page>() {

    /**
     * Pages match by number; full equality then decides whether a matched page is rebound.
     */
    override fun areItemsTheSame(oldItem: Page, newItem: Page): Boolean {
        return oldItem.number == newItem.number
    }

    override fun areContentsTheSame(oldItem: Page, newItem: Page): Boolean {
        return oldItem == newItem
    }

}
