/*
 * Binds a rubric list item to a title view. A full bind sets the selection state, the text and the
 * click handler. A rebind only reapplies the text and background colours from the model's display
 * mode.
 */
package evdarix.onereader

import android.view.View
import com.evdarix.onereader.utils.AppLogger

public open class MenuItemViewHolder(view: View) : RubricsAdapter.ItemViewHolder(view) {

    private val binding = MenuItemBinding.bind(itemView)

    public open fun bindModel(model: RubricsAdapter.ListItemModel) {
        // Models that are not RubricItem are logged and skipped, so the title and click listener
        // keep whatever they last held.
        if (model !is RubricItem) {
            AppLogger.channel.e(LogTags.tag, "onModelBound: model wrong type $model")
            return
        }
        binding.title.apply {
            isSelected = model.isSelected
            text = model.title
        }
        itemView.setOnClickListener { model.onClick?.invoke() }
    }

    override fun bindItem(item: ListItem) {
        bindModel(item as RubricsAdapter.ListItemModel)
    }

    override fun rebindItem(item: ListItem) {
        val model = item as RubricsAdapter.ListItemModel
        applyDisplayMode(model)
    }

    public open fun applyDisplayMode(model: RubricsAdapter.ListItemModel) {
        val ctx = itemView.context
        val mode = model.getDisplayMode()
        with(binding.title) {
            setTextColor(mode.resolveRubricTint(ctx))
            backgroundTintList = mode.resolveRubricBackground(ctx)
        }
    }
}
