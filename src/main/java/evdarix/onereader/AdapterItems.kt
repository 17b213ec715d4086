package evdarix.onereader

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.onereader.data.DisplayMode

/**
 * A page of the articles reader (native article, web article, advert, loading) with the display
 * settings it is shown with. The settings are part of the page's equality, so a change rebinds it.
 */
interface DisplayModel : ListItem {
    var displayMode: DisplayMode
    var textSizeMultiplier: Double?
    var lineSpacingMultiplier: Double?
    var onToggleNavListener: ((Boolean?) -> Unit)?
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
