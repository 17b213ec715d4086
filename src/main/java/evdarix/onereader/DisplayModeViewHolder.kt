package evdarix.onereader

import android.view.View
import androidx.core.view.children
import evdarix.onereader.AdapterItems.BaseAdapterHolder
import evdarix.onereader.AdapterItems.DisplayModel

/**
 * ViewHolder pour un [DisplayModel].
 *
 * [applyTint] colorise les enfants de `linearContainer` selon le mode d'affichage
 * du modèle ; elle est appelée depuis [rebind].
 */
class DisplayModeViewHolder(view: View) : BaseAdapterHolder(view) {

    val binding = LayoutBinding.bind(view)

    fun onModelBound(item: DisplayModel) {}

    fun applyTint(item: DisplayModel) {
        val ctx = itemView.context
        val tint = item.displayMode.resolveLoadingColor(ctx)
        // Every child of linearContainer gets the same tint list.
        binding.linearContainer.children.forEach {
            it.backgroundTintList = tint
        }
    }

    /**
     * Only the empty onModelBound runs here, so the tint is applied only through rebind.
     */
    override fun bind(item: ListItem) {
        // Binding any other ListItem type here throws ClassCastException.
        item as DisplayModel
        onModelBound(item)
    }

    override fun rebind(item: ListItem) {
        item as DisplayModel
        applyTint(item)
    }
}
