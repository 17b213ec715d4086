/*
 * Lets DiffUtil treat two page models as the same row when their page numbers match, and as
 * unchanged only when they are equal.
 */
package evdarix.onereader

import androidx.recyclerview.widget.DiffUtil

internal class PageDiffCallback : DiffUtil.ItemCallback<AdapterPageModel>() {

    override fun areItemsTheSame(oldItem: AdapterPageModel, newItem: AdapterPageModel): Boolean {
        return oldItem.page.number == newItem.page.number
    }

    override fun areContentsTheSame(oldItem: AdapterPageModel, newItem: AdapterPageModel): Boolean {
        return oldItem == newItem
    }

}
