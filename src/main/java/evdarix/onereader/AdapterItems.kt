package evdarix.onereader

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.util.Objects

/**
 * A page of the articles reader (native article, web article, advert, loading) with the display
 * settings it is shown with. Pages are equal when they show the same [content] with the same
 * settings, so a change of settings rebinds the page.
 */
abstract class DisplayModel : ListItem() {
    var textSizeMultiplier: Double? = null
    var lineSpacingMultiplier: Double? = null
    var onToggleNavListener: ((Boolean?) -> Unit)? = null

    protected abstract val content: List<Any?>

    final override fun equals(other: Any?): Boolean =
        other is DisplayModel && other.javaClass == javaClass && other.content == content &&
            other.displayMode == displayMode && other.textSizeMultiplier == textSizeMultiplier &&
            other.lineSpacingMultiplier == lineSpacingMultiplier

    final override fun hashCode(): Int = Objects.hash(javaClass, content, displayMode, textSizeMultiplier, lineSpacingMultiplier)
}

/**
 * Holder of the reader's lists. The adapter calls [bindItem], [bind] and [rebind] on a full bind,
 * and [rebind] alone when only the display settings of the item changed.
 */
abstract class BaseAdapterHolder(view: View) : RecyclerView.ViewHolder(view) {
    open fun bindItem(item: ListItem) {}
    open fun bind(item: ListItem) {}
    open fun rebind(item: ListItem) {}

    /** Drops what the last bind showed, when the holder is recycled. */
    open fun clear() {}
    open fun showAdvertisement() {}
}

object AdapterItems {
    typealias BaseAdapterHolder = evdarix.onereader.BaseAdapterHolder
    typealias DisplayModel = evdarix.onereader.DisplayModel
}
