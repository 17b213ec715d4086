/*
 * Shows a placeholder footer in the page list. bindItem sets the placeholder and the background
 * alpha, and bind tints the background for the model's display mode.
 */
package evdarix.onereader

import android.view.View
import com.evdarix.onereader.utils.AppLogger

internal class PageFooterViewHolder(view: View) : PageListAdapter.ItemViewHolder(view) {

    private val binding = FooterBinding.bind(view)

    override fun bindItem(item: ListItem) {
        bindModelData(item as PageListAdapter.ListItemModel)
    }

    override fun bind(item: ListItem) {
        applyTint(item as PageListAdapter.ListItemModel)
    }

    fun bindModelData(data: PageListAdapter.ListItemModel) {
        // Any other model type is logged as an error and leaves the view as it was.
        val rubricModel = data as? SmallPlaceholderItem
        if (rubricModel == null) {
            AppLogger.channel.e(LogTags.tag, "onModelBound: model wrong type $data")
            return
        }
        // The row at adapter position 0 is fully opaque; every other position is dimmed to 60%.
        binding.backgroundView.alpha = when {
            bindingAdapterPosition == 0 -> 1f
            else -> .6f
        }
        binding.root.setPlaceholder(rubricModel.placeholder)
    }


    fun applyTint(data: PageListAdapter.ListItemModel) {
        val backgroundTint = data.displayMode.resolveLoadingColor(itemView.context)
        binding.backgroundView.backgroundTintList = backgroundTint
    }

}
