/*
 * Shows a publication as a horizontally paged reader: a snapping RecyclerView of page spreads, a
 * toolbar, and a bottom sheet that holds a strip of page thumbnails (the flat plan) and a mini
 * summary of articles, plus print, toast and fallback error views. onCreate builds the
 * ReaderViewModel from the session, onCreateView inflates the binding and wires the bottom sheet
 * and insets, and onViewCreated starts the cover transition. That transition ends in initViews,
 * which sets up the recyclers and listeners, asks the view model to load the product and observes
 * its LiveData. The product, article, count and page states then drive bindProduct, bindArticles
 * and onCurrentPageChanged. The chrome flag, the bottom sheet state and the zoom flag together
 * decide which labels and buttons show, and a main-thread Handler runs the delayed auto-hide and
 * view-holder refreshes.
 */
package evdarix.onereader

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.transition.Transition
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.Insets
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.evdarix.onereader.R
import com.evdarix.onereader.data.SharedPrefKeys
import com.evdarix.onereader.data.article.IArticle
import com.evdarix.onereader.data.error.ReaderError
import com.evdarix.onereader.data.product.ArticleBox
import com.evdarix.onereader.data.product.AudioBox
import com.evdarix.onereader.data.product.Box
import com.evdarix.onereader.data.product.ColumnBox
import com.evdarix.onereader.data.product.ExternalLinkBox
import com.evdarix.onereader.data.product.HTMLBox
import com.evdarix.onereader.data.product.IconBox
import com.evdarix.onereader.data.product.InternalLinkBox
import com.evdarix.onereader.data.product.InternalVideoBox
import com.evdarix.onereader.data.product.MailLinkBox
import com.evdarix.onereader.data.product.Page
import com.evdarix.onereader.data.product.PageDirection
import com.evdarix.onereader.data.product.Product
import com.evdarix.onereader.data.product.SlideShowBox
import com.evdarix.onereader.feature.OneReaderActivity
import com.evdarix.onereader.feature.base.view.layout.CenterLayoutManager
import com.evdarix.onereader.utils.animateAlpha
import com.evdarix.onereader.utils.animateBackgroundTintChange
import com.evdarix.onereader.utils.animateBottomMargin
import com.evdarix.onereader.utils.animateTextColorChange
import com.evdarix.onereader.utils.hide
import com.evdarix.onereader.utils.reduceDragSensitivityOnce
import com.evdarix.onereader.utils.setProgressWithAnimation
import com.evdarix.onereader.utils.show
import com.evdarix.onereader.utils.translateToTop
import kotlinx.coroutines.launch
import evdarix.onereader.ReaderViewModel.ArticlesState
import evdarix.onereader.ReaderViewModel.PageBitmapState
import evdarix.onereader.ReaderViewModel.ProductState

/**
 * Fragment hosting the reader; newInstance sets the cover URL and ratio before onViewCreated reads
 * them in setupCoverTransition.
 */
class ReaderPageFragment : ReaderFragment2() {
    /**
     * Assigned in setupFlatPlan. initViews runs that before observeIssue, and bindProduct is
     * reached only through the issue observer, so it finds this field set.
     */
    private lateinit var flatPlanLayoutManager: CenterLayoutManager
    private var bottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>? = null
    /**
     * Built around the flat plan's bottom sheet behavior in onCreateView; setupTouchListeners
     * feeds it every touch on the mini summary list.
     */
    private var gestureHandler: BottomSheetTouchListener? = null
    /**
     * True once a page reports a zoom scale of 1.1 or more. While true, the articles label, its
     * arrow and the print button stay hidden. onCurrentPageChanged resets it to false.
     */
    private var isZoomedIn: Boolean = false
    /**
     * Only setChromeHidden writes this, so toggleChrome flips it. It starts false, so the first
     * toggleChrome in initViews hides the chrome.
     */
    private var chromeHidden: Boolean = false
    private var viewModel: ReaderViewModel? = null
    private var assetsRepository: AssetsRepository? = null
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Set together with pendingArticle when an article is requested while the sheet is not hidden.
     * onStateChanged opens that article once the sheet reaches STATE_HIDDEN.
     */
    private var hasPendingArticle: Boolean = false
    /**
     * Set when the tutorial screen is opened; it keeps the tutorial from opening twice and blocks
     * showStartupDialogs.
     */
    private var isTutorialShown: Boolean = false
    /**
     * Set only after the startup advert flow in showStartupDialogs completes, so later product
     * loads don't start it again.
     */
    private var isStartupFlowDone: Boolean = false
    private var pendingArticle: IArticle? = null
    private var imageUrl: String? = null
    /**
     * Stays null when no cover URL was given or the cover load returned no bitmap. The lazy
     * pageAdapter reads it on first access in setupPagesRecycler, so a bitmap arriving after that
     * is not used as its placeholder.
     */
    private var coverBitmap: Bitmap? = null
    private var coverRatio: Float? = null
    private lateinit var scrollListener: RecyclerView.OnScrollListener
    private var binding: ReaderBinding? = null
    private val pagerSnapHelper = PagerSnapHelper()
    /**
     * Tells the first shared-element enter transition (which builds the views) apart from later
     * runs of the same transition.
     */
    private var isFirstEnterTransition = true
    /**
     * Set by initViews. The transition listener checks it so views built earlier on the no-cover
     * or failed-cover path are not built again.
     */
    private var areViewsInitialized = false
    /**
     * Delay between a page change and the auto-hide check, 1 s.
     */
    private val autoHideDelayMillis = 1000L
    /**
     * Starts true and is set true by any touch on the content, a page tap or onPause. Only
     * onCurrentPageChanged sets it false, right before it schedules the auto-hide, so a touch
     * within the next second cancels the hide.
     */
    private var isUserInteracting: Boolean = true

    /**
     * Created on first access. It yields null when assetsRepository is not yet set, and because a
     * lazy caches its result, it then stays null for the fragment's life.
     */
    val pageAdapter: PageAdapter? by lazy {
        val repository = assetsRepository ?: return@lazy null
        PageAdapter(
            doublePage = false,
            assetsRepository = repository,
            placeholder = coverBitmap,
            onEnrichmentClicked = ::onBoxClicked,
            onZoomChanged = ::setZoomState,
            onViewClickListener = ::onViewClicked,
            onFailure = ::showError
        )
    }
    /**
     * Needs the view model's reader settings and the repository. If either is missing at first
     * access the adapter stays null, and every flat plan call here becomes a no-op.
     */
    val flatPlanAdapter: FlatPlanAdapter? by lazy {
        val enabledDoublePage = viewModel?.readerSession?.readerSettings?.enabledDoublePage ?: return@lazy null
        val repository = assetsRepository ?: return@lazy null
        FlatPlanAdapter(
            isDoublePage = enabledDoublePage,
            assetsRepository = repository,
            onPageClick = ::goToPage
        )
    }
    /**
     * Same caching rule as the other adapters: it depends on the face-crop setting and the
     * repository being present on first access.
     */
    val articleAdapter: ArticleAdapter2? by lazy {
        val isFaceCropEnabled = viewModel?.readerSession?.readerSettings?.isFaceCropEnabled ?: return@lazy null
        val repository = assetsRepository ?: return@lazy null
        ArticleAdapter2(
            assetsRepository = repository,
            isFaceCropEnabled = isFaceCropEnabled,
            onBoxClicked = ::onBoxClicked
        )
    }
    /**
     * The mini summary recycler uses this manager, and smoothScrollTo starts scrolls on it
     * directly.
     */
    private val miniSummaryLayoutManager = LinearLayoutManager(context)
    /**
     * Moves the articles label with the sheet and reacts to state changes. bindProduct removes it
     * and then adds it again, so several product loads leave only one registration.
     */
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            if (view == null) return
            val binding = binding ?: return
            val behavior = bottomSheetBehavior ?: return
            // Distance the sheet top travels from collapsed to fully expanded, e.g. a view height
            // of 2000 with a peek of 200 gives 1800.
            val maxSlideDistance = requireView().height - behavior.peekHeight

            if (view != null && binding.flatPlan.flatPlanConstraint.isVisible) {
                if (slideOffset <= 0f && slideOffset >= -1f) {
                    // Range: from Collapsed (0) → Hidden (-1)
                    val translationY = (1 + slideOffset) * -behavior.peekHeight
                    binding.availableArticles.translationY = translationY
                    binding.availableArticlesArrow.translationY = translationY
                } else if (slideOffset > 0f) {
                    // Range: from Collapsed (0) → Expanded (1)
                    val maxTranslationY = -behavior.peekHeight.toFloat()
                    // Continues upward from the collapsed position, e.g. offset 0.5 with peek 200
                    // and distance 1800 gives -200 - 900 = -1100.
                    binding.availableArticles.translationY = maxTranslationY - slideOffset * maxSlideDistance
                    view?.let {
                        // The sheet's half-expanded stop is the middle of the screen, except on a
                        // non-phone in landscape, where bindProduct moves that stop to almost the
                        // bottom, so the full height is used.
                        val top = if (!requireContext().isPhone && viewModel?.landscape == true) {
                            it.height.toFloat()
                        } else {
                            it.height / 2f
                        }
                        // Fraction of the slide range at which the sheet top reaches that stop,
                        // e.g. (1000 - 200) / 1800 ≈ 0.444 for a 2000 px phone view.
                        val percentage = (top - behavior.peekHeight) / maxSlideDistance
                        // The label fades as the sheet rises; with the numbers above, alpha is 1
                        // at offset 0 and reaches 0 at offset ≈ 0.444.
                        binding.availableArticles.alpha = 1 - slideOffset / percentage
                    }
                }
            }

            // Top padding of the flat plan follows the slide
            val topPadding = binding.flatPlan.flatPlanConstraint.getTag(R.id.tagPaddingTopEdged) as Int
            // The padding is scaled by the offset, e.g. an inset of 48 at offset 0.5 gives 24 px.
            // At offset 0 there is no padding.
            binding.flatPlan.flatPlanConstraint.updatePaddings(top = (topPadding * slideOffset).toInt())
        }

        // Reports every new state to the view model before any local handling.
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            val binding = binding ?: return
            viewModel?.onSummaryStateChanged(newState)
            // Finishes a deferred openArticleInternal: with the sheet now hidden, openArticle
            // navigates and clears both pending fields.
            if (hasPendingArticle && newState == BottomSheetBehavior.STATE_HIDDEN) {
                pendingArticle?.let { openArticle(it) }
            }
            when (newState) {
                BottomSheetBehavior.STATE_COLLAPSED -> {
                    // Collapsed: the label sits exactly one peek height up, the same value onSlide
                    // produces at offset 0.
                    binding.availableArticles.translationY = -(bottomSheetBehavior?.peekHeight ?: 0).toFloat()
                    binding.availableArticles.alpha = 1.0f
                    updatePrintButton()
                }

                // Hidden: the label and arrow go back to their resting place at full opacity.
                BottomSheetBehavior.STATE_HIDDEN -> {
                    updatePrintButton()
                    binding.availableArticles.translationY = 0f
                    binding.availableArticlesArrow.translationY = 0f
                    binding.availableArticles.alpha = 1.0f
                    binding.availableArticlesArrow.alpha = 1.0f
                }
            }
        }
    }
    /**
     * All delayed work posted here runs on the main thread, so it can touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept as a single instance so removeCallbacks in onToolbarTouched and onCurrentPageChanged
     * can cancel a pending auto-hide.
     */
    private val autoHideRunnable = Runnable { autoHideIfIdle() }
    /**
     * Its foreground and background callbacks report the view model's target page to the reader
     * listener. onDestroy sets it to null.
     */
    private var readerLifecycleObserver: ForegroundObserver? by
        ForegroundObserver.ForegroundObserverDelegate(
            onForeground = { notifyPageResumed() },
            onBackground = { notifyPagePaused() }
        )

    /**
     * A tap on a page counts as interaction, so a pending auto-hide does nothing, and then the
     * chrome flips.
     */
    private fun onViewClicked() {
        isUserInteracting = true
        toggleChrome()
    }

    /**
     * Jumps to the first page of the article at the given index, or to page 0 without a view
     * model.
     */
    fun openArticleAt(articleIndex: Int) {
        goToPage(viewModel?.getArticleFirstPage(articleIndex) ?: 0, false)
    }

    fun openArticle(article: IArticle) {
        openArticleInternal(article)
    }

    /**
     * Returning true consumes the touch, so the toolbar's own views behind this listener don't get
     * it.
     */
    private fun onToolbarTouched(view: View, event: MotionEvent): Boolean {
        // Cancels the pending auto-hide
        handler.removeCallbacks(autoHideRunnable)
        return true
    }

    /**
     * Scale is the page's zoom factor, e.g. 1.05 counts as not zoomed and 1.2 as zoomed. The label
     * only comes back when the page is not zoomed and at least one article exists.
     */
    private fun setZoomState(scale: Float) {
        val binding = binding ?: return
        isZoomedIn = scale >= 1.1f
        val hasArticles = (viewModel?.articleCountLiveData?.value ?: 0) > 0
        if (!isZoomedIn && hasArticles) {
            binding.availableArticles.show()
            binding.availableArticlesArrow.show()
        } else {
            binding.availableArticles.hide()
            binding.availableArticlesArrow.hide()
        }
        updatePrintButton()
    }

    // Auto Hide if idle
    private fun autoHideIfIdle() {
        // Hides the chrome only if nobody touched the reader since the page change that scheduled
        // this, the chrome is showing and the sheet is collapsed. In any other case it does
        // nothing.
        if (!isUserInteracting && !chromeHidden &&
            bottomSheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED
        ) {
            toggleChrome()
        }
    }

    /**
     * Does nothing when there is no view model or no target page.
     */
    private fun notifyPageResumed() {
        val pageNumber = viewModel?.targetPage ?: return
        readerSession?.readerListener?.onIssuePageResumed(pageNumber)
    }

    private fun notifyPagePaused() {
        val pageNumber = viewModel?.targetPage ?: return
        readerSession?.readerListener?.onIssuePagePaused(pageNumber)
    }

    /**
     * Runs in lifecycleScope, so the flow is cancelled with the fragment. The done flag is set
     * after the AdGate call completes, or at once when there is no session.
     */
    private fun showStartupDialogs() {
        lifecycleScope.launch {
            readerSession?.let {
                AdGate(it).waitForAdvert(parentFragmentManager)
            }
            isStartupFlowDone = true
        }
    }

    /**
     * Two paths lead to initViews. With a cover URL, the cover is loaded and the views are built
     * when the shared-element transition ends, or at once if the load yields no bitmap. Without a
     * URL, the orientation is applied, the postponed transition is released and the views are
     * built right away.
     */
    private fun setupCoverTransition() {
        val binding = binding ?: return

        if (!imageUrl.isNullOrEmpty()) {
            val coverImage = binding.coverImage
            val params = coverImage.layoutParams as ConstraintLayout.LayoutParams
            // Sizes the cover view to the ratio passed to newInstance before its dimensions are
            // read for the load.
            params.dimensionRatio = coverRatio.toString()
            coverImage.layoutParams = params
            coverImage.transitionName = "oneReaderImageTransition"
            // The bitmap is delivered through GlideRequestListener to onCoverLoaded; submit() only
            // starts the request, and nothing waits on it here.
            Glide.with(requireActivity().baseContext)
                .asBitmap()
                .load(imageUrl)
                .override(coverImage.width, coverImage.height)
                .listener(GlideRequestListener { bitmap, _ ->
                    onCoverLoaded(coverImage, bitmap)
                })
                .submit()
        } else {
            if (readerSession?.readerSettings?.isLandscapeOnly == true) {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            activity?.startPostponedEnterTransition()
            initViews()
        }

        activity?.window?.sharedElementEnterTransition?.addListener(object : Transition.TransitionListener {
            override fun onTransitionEnd(transition: Transition) {
                // Only the first end builds the views (if not built yet) and clears the cover's
                // transition name, so later transitions no longer involve the cover.
                if (isFirstEnterTransition) {
                    if (!areViewsInitialized) initViews()
                    this@ReaderPageFragment.binding?.coverImage?.transitionName = null
                    isFirstEnterTransition = false
                }
            }

            override fun onTransitionStart(transition: Transition) {
                // On any later run, the page holder at the current spread is marked as finishing
                // before the transition plays.
                if (isFirstEnterTransition.not()) {
                    val viewHolder = this@ReaderPageFragment.binding?.pagesRecyclerView
                        ?.findViewHolderForAdapterPosition(viewModel?.getSpreadIndex() ?: 0)
                    if (viewHolder is PageViewHolder2) {
                        viewHolder.markFinishing()
                    }
                }
            }

            override fun onTransitionCancel(transition: Transition) {}
            override fun onTransitionPause(transition: Transition) {}
            override fun onTransitionResume(transition: Transition) {}
        })
    }

    /**
     * Stores the bitmap for the page placeholder. A null bitmap builds the views at once, because
     * the transition end may then be the only other path. In both cases the orientation is applied
     * and the postponed transition is released.
     */
    private fun onCoverLoaded(view: AppCompatImageView, bitmap: Bitmap?) {
        coverBitmap = bitmap
        if (bitmap != null) {
            view.setImageBitmap(bitmap)
        } else {
            initViews()
        }

        val showLandscape = readerSession?.readerSettings?.isLandscapeOnly
        if (showLandscape == true) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        activity?.startPostponedEnterTransition()
    }

    /**
     * The print button shows only when printing is enabled, the page is not zoomed, the sheet is
     * collapsed and the page bitmap state is PageBitmapEmpty; otherwise it hides with no fade.
     */
    private fun updatePrintButton() {
        val isPrintEnabled = viewModel?.readerSession?.readerSettings?.isPrintEnabled == true
        val isPageReady = viewModel?.pageBitmaps?.value == PageBitmapState.PageBitmapEmpty
        val isPanelOpen = bottomSheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED
        if (isPrintEnabled && !isZoomedIn && isPanelOpen && isPageReady) {
            binding?.printButton?.animateAlpha(1f)
            binding?.printButton?.isVisible = true
        } else {
            binding?.printButton?.animateAlpha(0f, 0L)
            binding?.printButton?.isVisible = false
        }
    }

    /**
     * Zero hides the label and arrow. Otherwise the text uses the plural string for two or more
     * and the singular string for one, each formatted with the count.
     */
    private fun onArticleCountChanged(total: Int) {
        val binding = binding ?: return
        if (total == 0) {
            binding.availableArticles.hide()
            binding.availableArticlesArrow.hide()
            return
        }
        binding.availableArticles.text = requireContext().getString(
            if (total > 1) {
                R.string.or_articles_plural
            } else {
                R.string.or_article_singular
            }, total
        )

        binding.availableArticles.show()
        binding.availableArticlesArrow.show()
        // In dragging or expanded states the label's alpha is left as onSlide set it.
        if (bottomSheetBehavior?.state == BottomSheetBehavior.STATE_SETTLING ||
            bottomSheetBehavior?.state == BottomSheetBehavior.STATE_HIDDEN
        ) {
            binding.availableArticles.animateAlpha(1f)
        } else if (bottomSheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED) {
            binding.availableArticles.animateAlpha(1f)
        }
        // The arrow fades in only when the sheet is hidden or the flat plan is not visible.
        if (bottomSheetBehavior?.state == BottomSheetBehavior.STATE_HIDDEN ||
            !binding.flatPlan.flatPlanConstraint.isVisible
        ) {
            binding.availableArticlesArrow.animateAlpha(1f)
        }
    }

    /**
     * While loading, the summary shows 30 null rows with layout suppressed. Once loaded, an empty
     * list removes the article UI, and otherwise the non-advert articles are shown.
     */
    private fun bindArticles(result: ArticlesState) {
        val binding = binding ?: return
        when (result) {
            is ArticlesState.ArticlesLoading -> {
                // 30 empty items while the articles load
                articleAdapter?.submitList(arrayOfNulls<IArticle>(30).toList())
                binding.flatPlan.miniSummaryRecycler.suppressLayout(true)
            }

            is ArticlesState.ArticlesLoaded -> {
                binding.flatPlan.miniSummaryRecycler.suppressLayout(false)
                val articles = result.articles
                if (articles.isEmpty()) {
                    hideArticleViews()
                } else {
                    // Adverts are dropped from the summary. The callback runs after the list is
                    // committed, so the scroll targets rows that exist.
                    articleAdapter?.submitList(articles.filter { !it.isAdvertisement }) {
                        scrollToSavedArticle()
                    }
                    observeArticleCount()
                }
            }
        }
    }

    /**
     * Scrolls the summary to the view model's current article index, or to 0 when it has none.
     */
    private fun scrollToSavedArticle() {
        smoothScrollMiniSummaryTo(viewModel?.articleIndexLiveData?.value ?: 0)
    }

    private fun handleIssueState(result: ProductState) {
        when (result) {
            is ProductState.ProductLoaded -> {
                bindProduct(result.product)
                showReaderTutorialsIfNeeded()
                // The startup dialogs run only if no tutorial was opened and the startup flow has
                // not completed yet.
                if (isTutorialShown.not() && isStartupFlowDone.not()) {
                    showStartupDialogs()
                }
            }
            is ProductState.ProductError -> {
                showError(result.error) { retryLoad() }
            }
        }
    }

    /**
     * Opens the tutorial only when the settings ask for it, the listener allows it, it was not
     * opened in this fragment and the preference flag says it was never displayed.
     */
    private fun showReaderTutorialsIfNeeded() {
        if (readerSession?.readerSettings?.showReaderTutorials != true) return
        val readerListener = readerSession?.readerListener ?: return
        if (readerListener.canOpenTutorials() && isTutorialShown.not()) {
            val hasReadTutorial = requireContext().preferenceManager()
                .getBoolean(SharedPrefKeys.TUTORIAL_DISPLAYED.key, false)
            if (hasReadTutorial.not()) {
                this.isTutorialShown = true
                Navigator.openTransitionFragment(parentFragmentManager)
            }
        }
    }

    /**
     * A ready bitmap goes straight to printing; both other states refresh the print button's
     * visibility.
     */
    private fun onPrintState(result: PageBitmapState) {
        when (result) {
            is PageBitmapState.PageBitmapReady -> {
                printBitmap(result.bitmap, result.merged)
            }
            PageBitmapState.PageBitmapLoading -> {
                updatePrintButton()
            }
            PageBitmapState.PageBitmapEmpty -> {
                updatePrintButton()
            }
        }
    }

    /**
     * A ProductError replaces the reader with the fallback view, which offers the retry action and
     * a close action that finishes the activity. Any other non-null error is posted to the view
     * model, and null is ignored.
     */
    fun showError(readerError: ReaderError?, retryAction: (() -> Unit)? = null) {
        val binding = binding ?: return
        if (readerError is ReaderError.ProductError) {
            binding.coverImage.hide()
            setChromeHidden(true)

            val title = getString(readerError.titleStringRes)
            val message = getString(readerError.messageStringRes)
            val icon = readerError.drawableRes

            binding.fallbackView.showError(title, message, icon, retryAction) { closeReader() }
            return
        }
        viewModel?.postError(readerError ?: return)
    }

    private fun closeReader() {
        activity?.finish()
    }

    private fun resetFallbackView() {
        val binding = binding ?: return
        binding.fallbackView.reset()
    }

    /**
     * Builds the horizontal flat plan with item animations turned off. Selecting a thumbnail sets
     * the target page, jumps the page list to that spread without animation and reports the spread
     * to the view model.
     */
    private fun setupFlatPlan() {
        val binding = binding ?: return
        CenterLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false).also {
            this.flatPlanLayoutManager = it
            binding.flatPlan.flatPlanRecycler.layoutManager = it
        }
        binding.flatPlan.flatPlanRecycler.itemAnimator = null
        binding.flatPlan.flatPlanRecycler.adapter = flatPlanAdapter

        flatPlanAdapter?.setOnPageSelected(object : OnPageSelectedListener {
            override fun onPageSelected(page: Page) {
                viewModel?.setTargetPage(page.number)
                val currentPosition = viewModel?.getSpreadIndex() ?: 0
                binding.pagesRecyclerView.scrollToPosition(currentPosition)
                viewModel?.goToPage(currentPosition, true)
            }
        })
        binding.flatPlan.miniSummaryRecycler.layoutManager = miniSummaryLayoutManager
        binding.flatPlan.miniSummaryRecycler.adapter = articleAdapter
    }

    /**
     * The toolbar listener cancels auto-hide, and mini summary touches go to the sheet gesture
     * handler, which is false when none exists.
     */
    private fun setupTouchListeners() {
        val binding = binding ?: return
        binding.orToolbar.root.setOnTouchListener { v, event -> onToolbarTouched(v, event) }
        binding.flatPlan.miniSummaryRecycler.setOnTouchListener { v, event ->
            gestureHandler?.onTouch(v, event) ?: false
        }
    }

    /**
     * Pins the sheet to its content and stops dragging, hides every article hint and sets up the
     * summary button as having no articles.
     */
    private fun hideArticleViews() {
        val binding = binding ?: return
        bottomSheetBehavior?.isFitToContents = true
        bottomSheetBehavior?.isDraggable = false
        binding.availableOnlyPdf.hide()
        binding.availableArticlesArrow.hide()
        binding.availableArticles.hide()
        binding.flatPlan.flatPlanLine.hide()
        ToolbarBinder.setupSummaryButton(
            binding.orToolbar,
            readerSession?.readerSettings?.isSummaryEnabled == true,
            false
        )
    }

    /**
     * Order matters: the recyclers and flat plan must exist before the observers, whose callbacks
     * use their adapters and layout managers. toggleChrome here hides the chrome, because the flag
     * starts false.
     */
    private fun initViews() {
        areViewsInitialized = true
        setupPagesRecycler()
        setupClickListeners()
        setupTouchListeners()
        setupFlatPlan()
        bindTouchListeners()
        viewModel?.loadProduct()
        toggleChrome()
        observeIssue()
        observeCurrentPage()
    }

    /**
     * The print button starts hidden. Only when printing is enabled does it get a click handler,
     * and only then are page bitmap states observed.
     */
    private fun setupClickListeners() {
        val binding = binding ?: return
        binding.orToolbar.closeButton.setOnClickListener { onCloseClicked(it) }
        binding.orToolbar.summaryButton.setOnClickListener { onSummaryClicked(it) }
        binding.availableArticles.setOnClickListener { onArticlesClicked(it) }
        binding.printButton.hide()
        if (viewModel?.readerSession?.readerSettings?.isPrintEnabled == true) {
            binding.printButton.setOnClickListener { onPrintClicked(it) }
            viewModel?.pageBitmaps?.observe(viewLifecycleOwner) { state ->
                onPrintState(state)
            }
        }
    }

    /**
     * Each touch listener returns false, so marking interaction never consumes the touch; the
     * empty click listener keeps taps on the sheet from reaching views below.
     */
    private fun bindTouchListeners() {
        val binding = binding ?: return
        // Consumes clicks on the flat plan
        binding.flatPlan.flatPlanConstraint.setOnClickListener { }
        binding.contentLayout.setOnTouchListener { _, _ ->
            isUserInteracting = true
            false
        }
        binding.flatPlan.root.setOnTouchListener { _, _ ->
            isUserInteracting = true
            false
        }
    }

    /**
     * LiveData replays its latest value on observe, so a product that loads before this call is
     * still delivered.
     */
    private fun observeIssue() {
        viewModel?.productLiveData?.observe(viewLifecycleOwner) { state ->
            handleIssueState(state)
        }
    }

    /**
     * Called from setupArticlesAvailability. Index changes are filtered for duplicates, so the
     * summary scrolls only when the index actually changes.
     */
    private fun observeArticles() {
        viewModel?.articlesLiveData?.observe(viewLifecycleOwner) { state ->
            bindArticles(state)
        }
        viewModel?.articleIndexLiveData?.distinctUntilChanged()?.observe(viewLifecycleOwner) { index ->
            smoothScrollMiniSummaryTo(index)
        }
    }

    /**
     * Duplicate counts are filtered, so onArticleCountChanged runs only on real changes.
     */
    private fun observeArticleCount() {
        viewModel?.articleCountLiveData?.distinctUntilChanged()?.observe(viewLifecycleOwner) { total ->
            onArticleCountChanged(total)
        }
    }

    private fun observeErrors() {
        // Observed with the fragment itself as owner, since this is called from onCreate, before
        // any view exists.
        viewModel?.errorLiveData?.observe(this) { error ->
            showErrorToast(error)
        }
    }

    private fun observeCurrentPage() {
        viewModel?.currentPageLiveData?.distinctUntilChanged()?.observe(viewLifecycleOwner) { page ->
            onCurrentPageChanged(page)
        }
    }

    /**
     * Clears zoom, restores the article label, redraws the current spread after 100 ms and updates
     * the progress bar. When the flat plan selection differs from the new page, it also schedules
     * auto-hide and recenters the strip.
     */
    private fun onCurrentPageChanged(page: Int?) {
        val binding = binding ?: return
        isZoomedIn = false
        if ((viewModel?.articleCountLiveData?.value ?: 0) > 0) {
            binding.availableArticles.show()
            binding.availableArticlesArrow.show()
        }
        refreshPageAt(viewModel?.getSpreadIndex() ?: 0)
        binding.orToolbar.readingProgress.setProgressWithAnimation(viewModel?.targetPage ?: 0)
        val pagePosition = flatPlanAdapter?.getPosition(page)
        // Auto-hide is scheduled only here: pending hides are cancelled, interaction is cleared,
        // and the check runs one second later.
        if (pagePosition != flatPlanAdapter?.getPosition()) {
            binding.availableOnlyPdf.animateAlpha(0f)
            handler.removeCallbacks(autoHideRunnable)
            isUserInteracting = false
            handler.postDelayed(autoHideRunnable, autoHideDelayMillis)
            flatPlanAdapter?.setSelectedPage(page!!)
            binding.flatPlan.flatPlanRecycler.smoothScrollToPosition(flatPlanAdapter?.getPosition() ?: 0)
        }
    }

    /**
     * Resets zoom and redraws the page holder at the given spread position; nothing happens if
     * that holder is not bound.
     */
    private fun refreshPageAt(position: Int) {
        // The task runs 100 ms after the request on the main thread. The view holder is
        // looked up only once the scroll has had that time.
        handler.postDelayed(
            {
                val binding = binding ?: return@postDelayed
                val viewHolder = binding.pagesRecyclerView.findViewHolderForAdapterPosition(position)
                if (viewHolder is PageViewHolder2) {
                    viewHolder.resetZoom()
                    viewHolder.redraw()
                }
            },
            100L
        )
    }

    /**
     * Shows a short toast only for a ProductError whose message is not blank. The application
     * context is used, so the toast does not depend on the fragment's view.
     */
    private fun showErrorToast(error: ReaderError?) {
        val context = context?.applicationContext ?: return
        val messageRes = (error as? ReaderError.ProductError)?.messageStringRes ?: return
        val message = context.getString(messageRes)
        if (message.isBlank()) return

        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Chrome showing: the label returns to its own margin with start colors, and the sheet is made
     * non-hideable and collapsed. Chrome hidden: the label is raised by the bottom inset with end
     * colors, and the sheet is made hideable and hidden.
     */
    private fun updateArticlesUi() {
        val binding = binding ?: return
        if (!chromeHidden) {
            if (viewModel?.hasArticles == true) {
                val marginBottom = binding.availableArticles.getTag(R.id.tagMarginBottom) as Int
                binding.availableArticles.animateBottomMargin(marginBottom)
                binding.availableArticles.animateBackgroundTintChange(
                    R.color.available_articles_indicator_start_bg_color,
                    R.color.available_articles_indicator_end_bg_color,
                    false
                )
                binding.availableArticles.animateTextColorChange(
                    R.color.available_articles_indicator_start_text_color,
                    R.color.available_articles_indicator_end_text_color,
                    false
                )
                binding.availableArticlesArrow.animateAlpha(0f)
            }
            // Turning hiding off before collapsing keeps the sheet from being swiped away while
            // the chrome is visible.
            bottomSheetBehavior?.isHideable = false
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
            binding.flatPlan.flatPlanConstraint.show()
            return
        }
        if (viewModel?.hasArticles == true && binding.flatPlan.flatPlanConstraint.isVisible) {
            val marginBottom = binding.availableArticles.getTag(R.id.tagMarginBottom) as Int
            // No inset until the window first gives its insets
            val marginBottomEdged = binding.availableArticles.getTag(R.id.tagMarginBottomEdged) as? Int ?: 0
            // While the chrome is hidden, the label sits one bottom inset higher, for example
            // 16 + 48 = 64 px.
            binding.availableArticles.animateBottomMargin(marginBottom + marginBottomEdged)
            binding.availableArticles.alpha = 1.0f
            binding.availableArticles.animateBackgroundTintChange(
                R.color.available_articles_indicator_start_bg_color,
                R.color.available_articles_indicator_end_bg_color,
                true
            )
            binding.availableArticles.animateTextColorChange(
                R.color.available_articles_indicator_start_text_color,
                R.color.available_articles_indicator_end_text_color,
                true
            )
            binding.availableArticlesArrow.animateAlpha(1f)
        }
        // BottomSheetBehavior does not enter STATE_HIDDEN on a sheet that is not hideable, so the
        // flag is set first.
        bottomSheetBehavior?.isHideable = true
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * Pushes the toolbar, buttons and lists clear of the system bars. The peek height grows by the
     * bottom inset, e.g. a flat plan height of 120 with a 48 inset gives 168. The bottom and top
     * insets are stored as tags for updateArticlesUi and onSlide.
     */
    private fun applyWindowInsets(binding: ReaderBinding, insets: Insets) {
        binding.orToolbar.root.updatePaddings(top = insets.top)
        binding.orToolbar.closeButton.updateMargins(left = insets.left)
        binding.orToolbar.summaryButton.updateMargins(right = insets.right)
        binding.availableOnlyPdf.updateMargins(bottom = insets.bottom)
        binding.printButton.updateMargins(right = insets.right, bottom = insets.bottom)
        bottomSheetBehavior?.let {
            it.peekHeight = (context?.resources?.getDimensionPixelSize(R.dimen.flat_plan_height) ?: 0) + insets.bottom
        }
        binding.flatPlan.flatPlanRecycler.updatePaddings(left = insets.left, right = insets.right)
        binding.flatPlan.miniSummaryRecycler.updateMargins(left = insets.left, right = insets.right)
        binding.flatPlan.miniSummaryRecycler.updatePaddings(bottom = insets.bottom)
        binding.availableArticles.setTag(R.id.tagMarginBottomEdged, insets.bottom)
        binding.availableArticles.updateMargins(bottom = insets.bottom)
        binding.flatPlan.flatPlanConstraint.setTag(R.id.tagPaddingTopEdged, insets.top)
    }

    /**
     * Sets transparent system bars with light-mode icons, then starts the cover transition and
     * clears any earlier fallback state.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireActivity().setSystemBarsColor(0)
        requireActivity().setLightSystemBars(true)
        setupCoverTransition()
        resetFallbackView()
    }

    /**
     * Pages snap one at a time, drag sensitivity is reduced, and no off-screen holders are cached,
     * so each page is rebound when it comes back into view.
     */
    private fun setupPagesRecycler() {
        val binding = binding ?: return
        binding.pagesRecyclerView.reduceDragSensitivityOnce()
        pagerSnapHelper.attachToRecyclerView(binding.pagesRecyclerView)
        layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)

        scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                val viewModel = viewModel ?: return
                // On each scroll state change, reports the first fully visible position, which is
                // -1 while no page is fully visible.
                viewModel.goToPage(layoutManager.findFirstCompletelyVisibleItemPosition(), true)
            }
        }

        val recyclerView = binding.pagesRecyclerView
        recyclerView.setItemViewCacheSize(0)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = pageAdapter
        recyclerView.addOnScrollListener(scrollListener)
    }

    /**
     * The scroll is posted to the handler, so it starts after pending layout work. Nothing happens
     * when the fragment has no context.
     */
    fun smoothScrollMiniSummaryTo(target: Int) {
        val context = context ?: return
        SmoothScroller(context).also {
            it.targetPosition = target
            handler.post {
                smoothScrollTo(it)
            }
        }
    }

    /**
     * Any exception from starting the scroll is caught and dropped.
     */
    private fun smoothScrollTo(smoothScroller: SmoothScroller) {
        try {
            miniSummaryLayoutManager.startSmoothScroll(smoothScroller)
        } catch (t: Throwable) {
        }
    }

    private fun toggleChrome() {
        setChromeHidden(!chromeHidden)
    }

    /**
     * Besides moving the toolbar and sheet, after 100 ms it finishes the visible page holder when
     * the chrome returns, or releases its content when the chrome hides.
     */
    private fun setChromeHidden(isChromeHidden: Boolean) {
        val binding = binding ?: return
        chromeHidden = isChromeHidden
        binding.orToolbar.appBar.translateToTop(chromeHidden)
        updateArticlesUi()
        handler.postDelayed(
            {
                val binding = this@ReaderPageFragment.binding ?: return@postDelayed
                val visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition()
                val viewHolder = binding.pagesRecyclerView.findViewHolderForAdapterPosition(visiblePosition)
                if (viewHolder is PageViewHolder2) {
                    if (!chromeHidden) {
                        viewHolder.finish()
                    } else {
                        viewHolder.releaseContent()
                    }
                }
            },
            100L
        )
    }

    /**
     * Navigation waits for a hidden sheet. Otherwise the chrome is toggled and the article is kept
     * for onStateChanged. Once navigation runs, the pending fields are cleared.
     */
    private fun openArticleInternal(article: IArticle) {
        val state = bottomSheetBehavior?.state
        if (state != BottomSheetBehavior.STATE_HIDDEN) {
            toggleChrome()
            pendingArticle = article
            hasPendingArticle = true
            return
        }

        // Navigation needs the OneReaderActivity host; any other host throws here.
        val activity = activity as? OneReaderActivity
            ?: throw Exception("Parent Activity should Be OneReaderActivity")

        Navigator.openArticle(activity, article)
        pendingArticle = null
        hasPendingArticle = false
    }

    /**
     * The view model maps the page number to a spread index, and the page list jumps to that
     * spread without animation.
     */
    fun goToPage(pageNumber: Int, isCalledFromArticles: Boolean = false) {
        val binding = binding ?: return
        viewModel?.setTargetPage(pageNumber)
        binding.pagesRecyclerView.scrollToPosition(viewModel?.getSpreadIndex() ?: 0)
        viewModel?.let { it.goToPage(it.getSpreadIndex(), isCalledFromArticles) }
    }

    /**
     * Wraps the bitmap in a print document in the requested orientation and hands it to the system
     * print service with default attributes.
     */
    fun printBitmap(bitmap: Bitmap, isLandscape: Boolean) {
        val printManager = requireActivity().getSystemService(Context.PRINT_SERVICE) as PrintManager
        val jobName = "My Bitmap"

        // Wraps the Bitmap into a print document adapter
        val adapter = PrintDocumentFactory.create(
            bitmap,
            jobName,
            requireContext(),
            if (isLandscape) {
                PrintLayoutOptions.Orientation.LANDSCAPE
            } else {
                PrintLayoutOptions.Orientation.PORTRAIT
            }
        )

        printManager.print(jobName, adapter, PrintAttributes.Builder().build())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        onOrientationChanged(newConfig)
        viewModel?.onConfigurationChanged(newConfig)
    }

    /**
     * Recenters the flat plan on the selected page. A half-expanded sheet on a non-phone turned to
     * landscape collapses after 300 ms.
     */
    fun onOrientationChanged(configuration: Configuration) {
        val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        binding?.flatPlan?.flatPlanRecycler?.smoothScrollToPosition(flatPlanAdapter?.getPosition() ?: 0)
        val state = bottomSheetBehavior?.state
        if (state == BottomSheetBehavior.STATE_HALF_EXPANDED) {
            // Summary view on tablet and opened in landscape
            if (!requireContext().isPhone && isLandscape) {
                Handler(Looper.getMainLooper()).postDelayed({ collapseBottomSheet() }, 300L)
            }
        }
    }

    private fun collapseBottomSheet() {
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    /**
     * Applies a loaded product: toolbar, reading direction, page and thumbnail lists, cover
     * fade-out and sheet behavior, then jumps to the current spread.
     */
    private fun bindProduct(product: Product) {
        val readerSettings = viewModel?.readerSession?.readerSettings
        val binding = binding ?: return
        binding.fallbackView.hide()

        setupArticlesAvailability(product.hasArticles)

        val viewModel = viewModel
        if (readerSettings != null && viewModel != null) {
            ToolbarBinder.bindSettings(binding.orToolbar, readerSettings, product, viewModel.hasToolbarActions())
        }
        ToolbarBinder.bindProduct(binding.orToolbar, product)

        // Right-to-left products reverse both the page list and the flat plan.
        layoutManager.reverseLayout = product.direction == PageDirection.RIGHT_TO_LEFT
        flatPlanLayoutManager.reverseLayout = product.direction == PageDirection.RIGHT_TO_LEFT

        binding.pagesRecyclerView.layoutManager = layoutManager
        // No prefetch, and children are recycled when detached, so fewer page views stay alive at
        // once.
        layoutManager.isItemPrefetchEnabled = false
        layoutManager.recycleChildrenOnDetach = true
        pageAdapter?.doublePage = viewModel?.doublePage == true
        pageAdapter?.pageDirection = product.direction
        pageAdapter?.setZoomEnabled(viewModel?.isLongPressEnabled() == true)
        // Each page is wrapped together with the current double-page flag.
        pageAdapter?.submitList(product.pages.map { AdapterPageModel(it, viewModel?.doublePage == true) })

        // Fades the cover out over 300 ms; fillAfter keeps it transparent afterwards.
        val animation = AlphaAnimation(1.0f, 0.0f)
        animation.duration = 300
        animation.fillAfter = true
        animation.start()
        binding.coverImage.animation = animation

        flatPlanAdapter?.setSelectedPage(viewModel?.targetPage ?: 0)
        ToolbarBinder.setCurrentPage(binding.orToolbar, viewModel?.targetPage ?: 0)
        flatPlanAdapter?.setPageDirection(product.direction)
        flatPlanAdapter?.submitList(product.pages)
        binding.flatPlan.flatPlanRecycler.scrollToPosition(flatPlanAdapter?.getPosition() ?: 0)

        bottomSheetBehavior?.removeBottomSheetCallback(bottomSheetCallback)
        bottomSheetBehavior?.isFitToContents = false
        bottomSheetBehavior?.let {
            // The ratio must lie above 0, so 1e-05 puts the half-expanded stop almost at the
            // bottom on a non-phone in landscape, where onArticlesClicked uses STATE_EXPANDED
            // instead.
            it.halfExpandedRatio =
                if (!requireContext().isPhone && viewModel?.landscape == true) 1e-05f else 0.5f
        }
        bottomSheetBehavior?.addBottomSheetCallback(bottomSheetCallback)

        binding.pagesRecyclerView.scrollToPosition(viewModel?.getSpreadIndex() ?: 0)
    }

    /**
     * With articles, the summary list shows and the article observers start. Without them, the
     * sheet is fixed to its content, and the PDF-only notice shows once, with the view model
     * remembering that it was shown.
     */
    private fun setupArticlesAvailability(hasArticles: Boolean) {
        val binding = binding ?: return
        ToolbarBinder.setupSummaryButton(
            binding.orToolbar,
            readerSession?.readerSettings?.isSummaryEnabled == true,
            hasArticles
        )
        if (hasArticles) {
            binding.flatPlan.miniSummaryRecycler.show()
            binding.flatPlan.noArticlesGroupIds.hide()
            observeArticles()
            observeArticleCount()
            return
        }
        bottomSheetBehavior?.isFitToContents = true
        bottomSheetBehavior?.isDraggable = false
        if (viewModel?.isPdfOnlyMessageShown() == false) {
            binding.availableOnlyPdf.show()
            viewModel?.setPdfOnlyMessageShown(true)
        } else {
            binding.availableOnlyPdf.hide()
        }
        binding.availableArticlesArrow.hide()
        binding.availableArticles.hide()
        binding.flatPlan.flatPlanLine.hide()
    }

    /**
     * Clears the fallback view and asks the view model to load the product again; the result
     * arrives through the issue observer.
     */
    private fun retryLoad() {
        resetFallbackView()
        viewModel?.loadProduct()
    }

    /**
     * The view model is told about every box before the box's action runs. Icon and column boxes
     * have no action.
     */
    private fun onBoxClicked(box: Box) {
        viewModel?.onEnrichmentClicked(box)
        when (box) {
            is ArticleBox -> openArticleInternal(box.article)
            is InternalLinkBox -> goToPage(box.page)
            is MailLinkBox -> Navigator.openMailLink(requireActivity(), box)
            is ExternalLinkBox -> Navigator.openExternalLink(requireActivity(), box)
            is InternalVideoBox -> Navigator.openUri(requireActivity(), box.videoUri)
            is HTMLBox -> Navigator.openHtml(requireActivity(), box)
            is SlideShowBox -> Navigator.openSlideShow(requireActivity(), box)
            is AudioBox -> Navigator.openUri(requireActivity(), box.audioUri, false)
            is IconBox -> { /* no op */ }
            is ColumnBox -> { /* no op */ }
        }
    }

    /**
     * E.g. from a hidden sheet: the chrome toggles back (sheet collapsed), then the sheet opens
     * half-expanded, or fully expanded on a non-phone in landscape. A half-expanded sheet only
     * toggles the chrome.
     */
    private fun onArticlesClicked(view: View) {
        val state = bottomSheetBehavior?.state
        if (state == null || state != BottomSheetBehavior.STATE_COLLAPSED) {
            toggleChrome()
        }
        if (state == null || state != BottomSheetBehavior.STATE_HALF_EXPANDED) {
            bottomSheetBehavior?.let { behavior ->
                behavior.state =
                    if (!requireContext().isPhone && viewModel?.landscape == true) {
                        BottomSheetBehavior.STATE_EXPANDED
                    } else {
                        BottomSheetBehavior.STATE_HALF_EXPANDED
                    }
            }
        }
    }

    /**
     * Only asks for the merged bitmap. Printing happens when pageBitmaps delivers PageBitmapReady
     * to onPrintState.
     */
    private fun onPrintClicked(view: View) {
        viewModel?.updateMergedBitmap()
    }

    /**
     * If reading the session fails, no view model or repository is set, and most methods here then
     * return early or do nothing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = runCatching {
            readerSession
        }.getOrNull() ?: return
        val displayMode = requireContext().preferenceManager().readDisplayMode(
            session.readerSettings
        )
        // The factory is given the session and the stored display mode, and the view model is told
        // the current configuration right away.
        ReaderViewModelFactory3(session, displayMode).also {
            viewModel = ViewModelProvider(this, it).get(ReaderViewModel::class.java)
            observeErrors()
            assetsRepository = session.assetsRepository
            viewModel?.onConfigurationChanged(requireContext().resources.configuration)
        }
    }

    /**
     * The bottom sheet wraps the flat plan container. The label's original bottom margin is stored
     * as a tag before insets change it, and later insets go to applyWindowInsets.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ReaderBinding.inflate(inflater, container, false).also { binding ->
            this.binding = binding
            BottomSheetBehavior.from(binding.flatPlan.flatPlanConstraint).also { behavior ->
                gestureHandler = BottomSheetTouchListener(behavior)
                bottomSheetBehavior = behavior
            }
            // The label's own bottom margin, which updateArticlesUi animates it back to.
            binding.availableArticles.setTag(
                R.id.tagMarginBottom,
                (binding.availableArticles.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
            )
            binding.root.applySystemBarsInsets { insets ->
                applyWindowInsets(binding, insets)
            }
        }.root
    }

    /**
     * Opens the summary dialog at the current article index, or 0.
     */
    private fun onSummaryClicked(view: View) {
        val index = viewModel?.articleIndexLiveData?.value ?: 0
        Navigator.showDialogFragment(parentFragmentManager, index)
    }

    /**
     * Closing goes through the activity's back handling.
     */
    private fun onCloseClicked(view: View) {
        activity?.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        readerLifecycleObserver = null
    }

    /**
     * Removes the scroll listener while the binding still exists, then drops the binding.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // With binding set to null, pending handler callbacks return early.
        binding?.pagesRecyclerView?.clearOnScrollListeners()
        binding = null
    }

    /**
     * Leaving the fragment counts as interaction, so a pending auto-hide does nothing.
     */
    override fun onPause() {
        super.onPause()
        isUserInteracting = true
    }

    companion object {
        /**
         * The only place that sets the cover URL and ratio; both may be null, which takes the
         * no-cover path in setupCoverTransition.
         */
        fun newInstance(coverUrl: String?, coverRatio: Float?) =
            ReaderPageFragment().apply {
                this.coverRatio = coverRatio
                this.imageUrl = coverUrl
            }
    }
}
