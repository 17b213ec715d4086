/*
 * Shows a full-screen horizontal slideshow of images with a title and a caption for each image.
 * createIntent packs the image list, title and description into extras under private keys, and
 * onCreate reads them back from those keys. onCreate then builds the adapter and calls setupViews,
 * which wires up page snapping, the page indicator, the layout manager and a scroll listener. The
 * caption is refreshed for page 0 at start and again each time scrolling comes to rest. The
 * binding is held from onCreate until onDestroy clears it, and every method that uses it returns
 * early when it is null.
 */
package com.evdarix.onereader.feature.image

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import com.evdarix.onereader.R
import com.evdarix.onereader.data.product.SlideShowImage
import evdarix.onereader.ActivitySlideShowBinding
import evdarix.onereader.PageIndicatorDecoration
import evdarix.onereader.SlideShowAdapter
import evdarix.onereader.applyHorizontalPadding
import evdarix.onereader.applyPadding
import evdarix.onereader.doOnApplyWindowInsets

internal class SlideShowActivity : AppCompatActivity() {
    private var binding: ActivitySlideShowBinding? = null
    private lateinit var imageList: List<SlideShowImage>
    private var title: String? = null
    private var description: String? = null
    private var adapter: SlideShowAdapter? = null

    /**
     * Snaps a fling or drag to exactly one item, so each resting position shows a single whole
     * image.
     */
    private val snapHelper: SnapHelper = PagerSnapHelper()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Content draws behind the system bars; applyWindowInsets pads it back so the bars don't
        // cover it.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // This window property exists from API 29; turning it off stops the system from adding a
        // contrast scrim behind the transparent navigation bar.
        if (Build.VERSION.SDK_INT >= 29) {
            window.isNavigationBarContrastEnforced = false
        }

        val binding = ActivitySlideShowBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.doOnApplyWindowInsets { applyWindowInsets(binding, it) }
        this.binding = binding

        intent.extras?.let {
            // A missing list becomes an empty list, so the adapter gets no items and
            // updateCaption(0) hides the caption.
            imageList = it.getParcelableArrayList<SlideShowImage>(IMAGE_LIST_KEY) ?: ArrayList()
            title = it.getString(TITLE_KEY)
            description = it.getString(DESCRIPTION_KEY)
        }

        this.binding?.run {
            // The adapter must exist before setupViews, which assigns it to the recycler.
            adapter = SlideShowAdapter(this.imagesRecycler, imageList)
        }
        setupViews()
    }

    private fun setupViews() {
        val binding = this.binding ?: return
        binding.closeButton.setOnClickListener(::onCloseClicked)
        binding.titleText.text = title

        snapHelper.attachToRecyclerView(binding.imagesRecycler)

        binding.imagesRecycler.addItemDecoration(
            PageIndicatorDecoration().apply {
                this.setActiveColor(ContextCompat.getColor(this@SlideShowActivity, R.color.or_indicator_active_color))
                this.setInactiveColor(ContextCompat.getColor(this@SlideShowActivity, R.color.or_indicator_inactive_color))
            }
        )

        binding.imagesRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.imagesRecycler.adapter = adapter

        // The scroll listener only fires after a scroll, so the first page's caption is set here.
        updateCaption(0)

        binding.imagesRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    // findFirstVisibleItemPosition returns -1 when nothing is visible, and takeIf
                    // drops it along with any index outside the list. At idle, snapping leaves one
                    // page showing, so the first visible item is the current page.
                    val position = layoutManager.findFirstVisibleItemPosition().takeIf { it in imageList.indices }
                    position?.run { updateCaption(this) }
                }
            }
        })
    }

    private fun updateCaption(position: Int) {
        val binding = this.binding ?: return
        // getOrNull gives null for an index out of range, for example position 0 of an empty list,
        // so the caption is hidden.
        val caption = imageList.getOrNull(position)?.caption

        // hide the text view if there is no caption, otherwise show it and update the caption text
        binding.captionText.isVisible = caption.isNullOrEmpty().not()
        binding.captionText.text = caption
    }

    private fun onCloseClicked(view: View) {
        // Closing behaves the same as the system back action.
        @Suppress("DEPRECATION")
        onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the view references so no code reaches the views after destroy.
        this.binding = null
    }

    companion object {
        /**
         * Root gets top and bottom padding so the toolbar and caption clear the status and
         * navigation bars. Only the toolbar and caption get side padding, so the image list still
         * spans the full width in landscape.
         */
        private fun applyWindowInsets(binding: ActivitySlideShowBinding, insets: Insets) {
            with(binding) {
                root.applyPadding(
                    top = insets.top,
                    bottom = insets.bottom,
                )
                toolbar.applyHorizontalPadding(
                    leftPadding = insets.left,
                    rightPadding = insets.right,
                )
                captionText.applyHorizontalPadding(
                    leftPadding = insets.left,
                    rightPadding = insets.right,
                )
            }
        }

        /**
         * The list is copied into an ArrayList because putParcelableArrayListExtra takes an
         * ArrayList.
         */
        fun createIntent(context: Context, imageList: List<SlideShowImage>, title: String?, description: String?): Intent =
            Intent(context, SlideShowActivity::class.java).apply {
                putParcelableArrayListExtra(IMAGE_LIST_KEY, ArrayList(imageList))
                putExtra(TITLE_KEY, title)
                putExtra(DESCRIPTION_KEY, description)
            }

        private const val IMAGE_LIST_KEY = "slideShowImageListKey"
        private const val TITLE_KEY = "titleKey"
        private const val DESCRIPTION_KEY = "descriptionKey"
    }
}
