/*
 * Forces navigation on whenever the ad's zoom view changes scale: the model's toggle listener
 * receives true, and the holder resizes that view to its nav-visible layout without animation.
 */
package evdarix.onereader

import com.evdarix.onereader.feature.article.model.ArticlesPageAdvertisementModel
import com.evdarix.onereader.feature.zoom.view.ZoomAttacher
import com.evdarix.onereader.feature.zoom.view.ZoomView

class AdScaleListener(
    private val advertisement: ArticlesPageAdvertisementModel,
    private val holder: AdvertisementViewHolder,
    private val zoomView: ZoomView
) : ZoomAttacher.OnScaleChangeListener {
    override fun onScaleChange(scale: Float, focusX: Float, focusY: Float) {
        advertisement.onToggleNavListener?.invoke(true)
        holder.updateNavVisibility(
            currentZoomableView = this.zoomView,
            isNavigationVisible = true,
            animate = false
        )
    }
}
