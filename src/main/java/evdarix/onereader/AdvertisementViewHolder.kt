/*
 * Shows one zoomable advertisement image inside a RecyclerView page. Binding an
 * ArticlesPageAdvertisementModel stores it and rebuilds the container with a fresh ZoomView, which
 * getLayoutParamsFor sizes, Glide fills and tap, drag, scale and layout listeners drive. A tap at
 * scale 1 asks the model to toggle navigation, then reads isNavVisible again and resizes the view
 * with an animated layout transition. Scale changes and real changes to the root's size resize the
 * view without animation.
 */
package evdarix.onereader

import android.animation.LayoutTransition
import android.graphics.drawable.Drawable
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evdarix.onereader.R
import com.evdarix.onereader.feature.article.model.ArticlesPageAdvertisementModel
import com.evdarix.onereader.feature.zoom.view.ZoomView

class AdvertisementViewHolder(
    private val recyclerView: RecyclerView,
    view: View
) : BaseAdapterHolder(view) {

    /**
     * The model currently shown; only bindModel sets it, and showAdvertisement and the Glide
     * callback read it.
     */
    private var advertisement: ArticlesPageAdvertisementModel? = null

    /**
     * Kept so the previous layout listener can be removed before a new one is added, which leaves
     * at most one on the root.
     */
    private var layoutChangeListener: View.OnLayoutChangeListener? = null

    var binding: AdLayoutBinding? = AdLayoutBinding.bind(view)

    init {
        binding?.root?.applyInsets { insets ->
            binding?.root?.apply {
                // getLayoutParamsFor reads these inset values back as tags, and uses 0 while a tag
                // is unset.
                setTag(R.id.tagMarginTop, insets.top)
                setTag(R.id.tagMarginBottom, insets.bottom)
            }
        }
        binding?.root?.applyInsets()
    }

    private fun isAtFullScale(currentZoomableView: ZoomView): Boolean {
        // The float comparison is exact, so any zoom away from 1.0 makes taps ignored.
        return currentZoomableView.scale == 1.0f
    }

    private fun clearContent() {
        binding?.container?.removeAllViews()
        // With the transition cleared, later layout changes in the container apply without
        // animation until updateNavVisibility installs a new one.
        binding?.container?.layoutTransition = null
    }

    /**
     * Tablets fit the image to the view; other devices use centre-inside, which never scales the
     * image up.
     */
    private fun getScaleType(): ImageView.ScaleType {
        val isTablet = binding?.root?.context?.let {
            DeviceUtils.isTablet(it)
        } == true
        return if (isTablet) {
            ImageView.ScaleType.FIT_CENTER
        } else {
            ImageView.ScaleType.CENTER_INSIDE
        }
    }

    private fun setAdvertisement(advertisement: ArticlesPageAdvertisementModel) {
        this.advertisement = advertisement
        showAdvertisement()
    }

    /**
     * The view always fills its parent, and only tablets with navigation hidden get margins, each
     * a fixed dp value plus a stored inset. For example, a stored top inset of 24 gives a top
     * margin of DpUtils.dp(68) + 24.
     */
    private fun getLayoutParamsFor(isNavigationVisible: Boolean): FrameLayout.LayoutParams {
        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        val isTablet = binding?.root?.context?.let {
            DeviceUtils.isTablet(it)
        } == true
        if (isTablet) {
            if (isNavigationVisible) {
                layoutParams.setMargins(0, 0, 0, 0)
            } else {
                val marginTop =
                    binding?.root?.getTag(R.id.tagMarginTop) as Int? ?: 0
                val marginBottom =
                    binding?.root?.getTag(R.id.tagMarginBottom) as Int? ?: 0
                layoutParams.setMargins(
                    0,
                    DpUtils.dp(68) + marginTop,
                    0,
                    DpUtils.dp(60) + marginBottom
                )
            }
        }
        return layoutParams
    }

    /**
     * With animate, a new LayoutTransition for CHANGING is installed before the layout params are
     * set, and it removes itself when a transition ends. Otherwise any transition is cleared so
     * the new size applies at once.
     */
    fun updateNavVisibility(currentZoomableView: ZoomView, isNavigationVisible: Boolean, animate: Boolean = true) {
        if (animate) {
            binding?.container?.layoutTransition = LayoutTransition()
            binding?.container?.layoutTransition?.enableTransitionType(LayoutTransition.CHANGING)
            binding?.container?.layoutTransition?.addTransitionListener(object : LayoutTransition.TransitionListener {
                override fun startTransition(transition: LayoutTransition?, container: ViewGroup?, view: View?, transitionType: Int) {
                }

                override fun endTransition(transition: LayoutTransition?, container: ViewGroup?, view: View?, transitionType: Int) {
                    binding?.container?.layoutTransition = null
                }
            })
            currentZoomableView.animate()
        } else {
            binding?.container?.layoutTransition = null
        }
        currentZoomableView.layoutParams = getLayoutParamsFor(isNavigationVisible)
    }

    private fun loadImage(image: String, currentZoomableView: ZoomView) {
        Glide.with(currentZoomableView)
            .load(image)
            .listener(object : RequestListener<Drawable> {
                // Returning false leaves the failure to Glide's normal handling.
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean = false

                override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                    // Once the image is ready, the current navigation layout is applied again, but
                    // only when the root's first child is a ZoomView; returning false lets Glide
                    // still set the drawable on the target.
                    val imageView = this@AdvertisementViewHolder.binding?.root?.getChildAt(0)
                    if (imageView is ZoomView) {
                        imageView.layoutParams = getLayoutParamsFor(advertisement?.isNavVisible?.invoke() == true)
                    }
                    return false
                }
            })
            .applyScaleType()
            .into(currentZoomableView)
    }

    private fun onPageTapped(currentZoomableView: ZoomView, advertisement: ArticlesPageAdvertisementModel, view: View) {
        // Taps made while zoomed are ignored, so they don't toggle navigation.
        if (!isAtFullScale(currentZoomableView)) return
        advertisement.onToggleNavListener?.invoke(null)
        // isNavVisible is read after the toggle, so the view takes the new state.
        updateNavVisibility(currentZoomableView, advertisement.isNavVisible?.invoke() == true)
    }

    private fun RequestBuilder<Drawable>.applyScaleType(): RequestBuilder<Drawable> = when (getScaleType()) {
        ImageView.ScaleType.FIT_CENTER -> fitCenter()
        else -> centerInside()
    }

    private fun onLayoutChanged(currentZoomableView: ZoomView, advertisement: ArticlesPageAdvertisementModel, view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // For example, a change from 1080x1920 to 1920x1080 triggers a resize and a first layout
        // from 0x0 does not. A 0x500 size still counts, because only exactly 0x0 is excluded.
        val previousSize = Size(oldRight - oldLeft, oldBottom - oldTop)
        val size = Size(right - left, bottom - top)
        // Only react to real size changes where neither size is empty
        if (previousSize != size && !arrayOf(previousSize, size).contains(Size(0, 0))) {
            updateNavVisibility(currentZoomableView, advertisement.isNavVisible?.invoke() == true, false)
        }
    }

    /**
     * A model of any other type is ignored, and the previously stored advertisement stays.
     */
    fun bindModel(model: DisplayModel) {
        (model as? ArticlesPageAdvertisementModel)?.let(::setAdvertisement)
    }

    fun onBindModel(model: DisplayModel) {

    }

    override fun clear() {
        clearContent()
    }

    override fun showAdvertisement() {
        val advertisement = this.advertisement ?: return
        val binding = binding ?: return
        // Each call rebuilds the content from scratch with a new ZoomView.
        clearContent()
        val zoomableView = ZoomView(binding.container.context).apply {
            setImageBitmap(null)
            layoutParams = getLayoutParamsFor(advertisement.isNavVisible?.invoke() == true)
        }
        zoomableView.apply {
            setZoomable(true)
            scale = 1.0f
            // Behaves like onPageTapped: the tap is ignored unless the view is at scale 1, and
            // otherwise it toggles navigation and resizes with animation.
            setOnViewTapListener { view, x, y ->
                if (!isAtFullScale(zoomableView)) return@setOnViewTapListener
                advertisement.onToggleNavListener?.invoke(null)
                updateNavVisibility(zoomableView, advertisement.isNavVisible?.invoke() == true)
            }
            setOnViewDragListener(RecyclerDragListener(zoomableView, recyclerView))
            setOnScaleChangeListener(AdScaleListener(advertisement, this@AdvertisementViewHolder, zoomableView))
        }
        // A click on the container goes through onPageTapped to the same toggle.
        binding.container.setOnClickListener { view -> onPageTapped(zoomableView, advertisement, view) }
        binding.container.addView(zoomableView)
        // Applies the layout again without animation and clears any transition left from an
        // earlier call.
        updateNavVisibility(zoomableView, advertisement.isNavVisible?.invoke() == true, false)
        loadImage(advertisement.image, zoomableView)
        // Removing the old listener first stops earlier ZoomViews and models from being resized on
        // later layout changes.
        layoutChangeListener?.let { binding.root.removeOnLayoutChangeListener(it) }
        val listener = View.OnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            onLayoutChanged(zoomableView, advertisement, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
        }
        layoutChangeListener = listener
        binding.root.addOnLayoutChangeListener(listener)
    }

    override fun bind(item: ListItem) {
        // Throws ClassCastException if the item is not a DisplayModel.
        bindModel(item as DisplayModel)
    }

    override fun bindItem(item: ListItem) {
        // Only casts the item and calls the empty onBindModel, so nothing is shown from this path.
        onBindModel(item as DisplayModel)
    }
}
