/*
 * Connects the article pager to its presenter. A subclass supplies the views and presenter, then
 * calls the setup, bind and observe methods, which pass presenter LiveData to views and user
 * actions back to the presenter. The current page reaches presenter.onSwipe from the first list
 * load, a settled swipe and a tap on the next-article card. Reading aloud runs in
 * TTSForegroundService, whose static state callback this fragment sets in bindButtonListeners and
 * clears in onDestroyView.
 */
package com.evdarix.onereader.feature.article

import android.view.View
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.onereader.R
import com.evdarix.onereader.data.DisplayMode
import com.evdarix.onereader.data.article.TextToPlayState
import com.evdarix.onereader.databinding.OrArticlesPersonalizeButtonsBinding
import com.evdarix.onereader.databinding.OrToolbarBinding
import com.evdarix.onereader.feature.article.model.ArticleParentIssueModel
import com.evdarix.onereader.feature.article.model.NextArticleModel
import com.evdarix.onereader.feature.base.view.OrFallbackView
import com.evdarix.onereader.feature.image.ZoomableImageFullScreenActivity
import com.evdarix.onereader.feature.base.view.isDarkIn
import com.evdarix.onereader.feature.base.view.layout.PreloadLinearLayoutManager
import com.evdarix.onereader.feature.tts.TTSForegroundService
import com.evdarix.onereader.utils.hide
import com.evdarix.onereader.utils.show
import evdarix.onereader.ArticleAdapter3
import evdarix.onereader.ArticleReaderViewModel
import evdarix.onereader.ForegroundObserver
import evdarix.onereader.ReaderFragment2
import evdarix.onereader.ToolbarBinder

/**
 * The articles reader: one article a page, swiped sideways, with the toolbar on top and the
 * personalize buttons (display mode, text size, line spacing, listen, bookmark, share) below. A
 * tap on a page hides or shows both bars. The subclass gives the views and creates [presenter].
 */
abstract class BaseArticleFragment : ReaderFragment2() {

    var presenter: ArticleReaderViewModel? = null
    var personalizeBinding: OrArticlesPersonalizeButtonsBinding? = null
    private var adapter: ArticleAdapter3? = null
    /**
     * Changed only in onToggleNav; the adapter reads it through a lambda, so it sees the current
     * value.
     */
    private var navViewsAreHidden = false

    /** Stops the reading aloud when the app goes to the background, and tells the host. */
    private var foregroundObserver: ForegroundObserver? by ForegroundObserver.ForegroundObserverDelegate(
        onForeground = { presenter?.currentArticle?.let { readerSession?.readerListener?.onArticleResumed(it) } },
        onBackground = {
            presenter?.currentArticle?.let { readerSession?.readerListener?.onArticlePaused(it) }
            context?.let { TTSForegroundService.stop(it) }
        }
    )

    abstract val progressBar: ProgressBar?
    abstract val fallbackView: OrFallbackView?
    abstract val articlesRecycler: RecyclerView?
    abstract val articlesConstraintLayout: ConstraintLayout?
    abstract val toolbar: OrToolbarBinding?

    abstract fun toggleViewsWithTopAndBottomBar(navViewsAreHidden: Boolean)

    /** Article pages side by side, one at a time; the page that settles becomes the current article. */
    fun setupArticlesRecycler() {
        val recycler = articlesRecycler ?: return
        recycler.layoutManager = PreloadLinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        // attachToRecyclerView throws if a fling listener is already set, so a repeated call skips
        // it instead of failing.
        if (recycler.onFlingListener == null) PagerSnapHelper().attachToRecyclerView(recycler)
        adapter = ArticleAdapter3(recycler, ::onToggleNav, { !navViewsAreHidden }, ::onItemClicked)
        recycler.adapter = adapter
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Only the settled state counts, so a swipe reports one page, not each frame.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                // The result is -1 when no page is fully visible, which the check below ignores.
                val position = (recyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                if (position >= 0) presenter?.onSwipe(position)
            }
        })
    }

    /** The pages; the first list scrolls to the article that was asked for. */
    fun observeArticles() {
        val presenter = presenter ?: return
        var positioned = false
        presenter.itemsLiveData.observe(viewLifecycleOwner) { items ->
            progressBar?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
            fallbackView?.reset()
            adapter?.submitList(items) {
                // positioned is local to this call, so only its first non-empty list scrolls;
                // later lists leave the reader where they are.
                if (!positioned && items.isNotEmpty()) {
                    positioned = true
                    // For example, an index of 7 with 5 items gives 4, and a negative one gives 0.
                    val index = presenter.articleIndex.coerceIn(0, items.size - 1)
                    articlesRecycler?.scrollToPosition(index)
                    // scrollToPosition jumps without a scroll state change, so the idle listener
                    // won't report this page; it is reported here.
                    presenter.onSwipe(index)
                }
            }
        }
    }

    fun observeErrors() {
        presenter?.errorLiveData?.observe(viewLifecycleOwner) { error ->
            progressBar?.hide()
            // Retry asks the presenter to reload; the next items list hides the fallback again.
            fallbackView?.showError(error) { presenter?.refreshLayout() }
        }
    }

    /**
     * Display mode, text size and line spacing: each change is kept in the reader preferences and
     * rebuilds the pages with it.
     */
    fun observeDisplaySettings() {
        val presenter = presenter ?: return
        // A mode change recolours the screen and rebuilds the pages; size and spacing changes only
        // rebuild.
        presenter.displayModeLiveData.observe(viewLifecycleOwner) { mode ->
            applyDisplayMode(mode)
            refreshPages()
        }
        presenter.textSizeLiveData.observe(viewLifecycleOwner) { refreshPages() }
        presenter.lineSpacingLiveData.observe(viewLifecycleOwner) { refreshPages() }
        // Until a mode has been emitted, the toolbar is bound as AUTO.
        presenter.toolbarLiveData.observe(viewLifecycleOwner) { model ->
            toolbar?.let { ToolbarBinder.bind(it, model, presenter.displayModeLiveData.value ?: DisplayMode.AUTO) }
        }
        presenter.bookmarkedLiveData.observe(viewLifecycleOwner) { bookmarked ->
            personalizeBinding?.bookmarkButton?.isSelected = bookmarked
            // A bookmarked article shows the button opaque; otherwise it is drawn at 0.6 alpha.
            personalizeBinding?.bookmarkButton?.alpha = if (bookmarked) 1f else 0.6f
        }
    }

    private fun refreshPages() {
        val presenter = presenter ?: return
        // Writing the list back to itself runs the property's setter again with the same articles,
        // the step here that rebuilds the pages with the new settings.
        presenter.articles = presenter.articles
        updatePersonalizeButtons()
    }

    private fun applyDisplayMode(mode: DisplayMode) {
        val context = context ?: return
        articlesConstraintLayout?.setBackgroundColor(context.getColor(
            if (mode.isDarkIn(context)) R.color.or_article_background_dark else R.color.or_article_background_light
        ))
        val selected = context.getColor(R.color.or_personalize_selected)
        val normal = context.getColor(R.color.or_article_text_light)
        personalizeBinding?.let {
            it.displayLightButton.setTextColor(if (mode == DisplayMode.LIGHT) selected else normal)
            it.displayDarkButton.setTextColor(if (mode == DisplayMode.DARK) selected else normal)
            it.displayAutoButton.setTextColor(if (mode == DisplayMode.AUTO) selected else normal)
        }
        // Rebound here because the toolbar observer only runs when the toolbar model changes.
        presenter?.toolbarLiveData?.value?.let { model -> toolbar?.let { ToolbarBinder.bind(it, model, mode) } }
    }

    private fun updatePersonalizeButtons() {
        val presenter = presenter ?: return
        personalizeBinding?.let {
            // Each button is off at its limit, for example text decrease once the size is at its
            // minimum.
            it.textSizeDecreaseButton.isEnabled = !presenter.isTextSizeMin()
            it.textSizeIncreaseButton.isEnabled = !presenter.isTextSizeMax()
            it.lineSpacingDecreaseButton.isEnabled = !presenter.isLineSpacingMin()
            it.lineSpacingIncreaseButton.isEnabled = !presenter.isLineSpacingMax()
        }
    }

    open fun bindButtonListeners() {
        val binding = personalizeBinding ?: return
        // With null settings the share and listen buttons are hidden, since they need a share URL
        // and textToSpeechEnabled exactly true.
        val settings = readerSession?.readerSettings
        binding.displayLightButton.setOnClickListener { presenter?.setDisplayMode(DisplayMode.LIGHT) }
        binding.displayDarkButton.setOnClickListener { presenter?.setDisplayMode(DisplayMode.DARK) }
        binding.displayAutoButton.setOnClickListener { presenter?.setDisplayMode(DisplayMode.AUTO) }
        if (presenter?.isAutoDisplayModeDisabled() == true) binding.displayAutoButton.hide()
        binding.textSizeDecreaseButton.setOnClickListener { changeSetting { decreaseTextSize() } }
        binding.textSizeIncreaseButton.setOnClickListener { changeSetting { increaseTextSize() } }
        binding.lineSpacingDecreaseButton.setOnClickListener { changeSetting { decreaseLineSpacing() } }
        binding.lineSpacingIncreaseButton.setOnClickListener { changeSetting { increaseLineSpacing() } }
        binding.bookmarkButton.setOnClickListener { presenter?.toggleBookmark() }
        binding.shareButton.setOnClickListener { presenter?.shareArticle() }
        if (settings?.getShareUrl() == null) binding.shareButton.hide()
        binding.listenButton.setOnClickListener { toggleTextToSpeech() }
        if (settings?.textToSpeechEnabled != true) binding.listenButton.hide()
        // This is a single static slot on the service, so it replaces any earlier listener until
        // onDestroyView clears it; STARTED shows the stop text, other states the listen text.
        TTSForegroundService.onStateChanged = { state ->
            presenter?.notifyTextToPlayState(state)
            personalizeBinding?.listenButton?.setText(if (state == TextToPlayState.STARTED) R.string.or_stop_listening else R.string.or_listen)
        }
    }

    /**
     * Saving after the change means the stored preferences include it; with no presenter neither
     * happens.
     */
    private fun changeSetting(change: ArticleReaderViewModel.() -> Unit) {
        val presenter = presenter ?: return
        presenter.change()
        presenter.savePreferences()
    }

    /** Reads the current article aloud, or stops the reading under way. */
    fun toggleTextToSpeech() {
        val context = requireContext()
        // isRunning holds from the service's onCreate to its onDestroy, so a tap during any
        // reading stops it, whatever article it came from.
        if (TTSForegroundService.isRunning) {
            TTSForegroundService.stop(context)
            return
        }
        // A null preferred language leaves the engine on its default.
        val model = presenter?.createTextToPlayModel() ?: return
        TTSForegroundService.start(context, model.texts, readerSession?.readerSettings?.textToSpeechPreferredLanguage)
    }

    open fun bindToolbar() {
        val toolbar = toolbar ?: return
        ToolbarBinder.setup(toolbar)
        toolbar.closeButton.setOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }
    }

    /** null toggles the bars, true shows them, false hides them. */
    private fun onToggleNav(show: Boolean?) {
        // null flips the state; otherwise hidden is !show. For example, with the bars visible,
        // true gives no change and returns below.
        val hidden = if (show == null) !navViewsAreHidden else !show
        if (hidden == navViewsAreHidden) return
        navViewsAreHidden = hidden
        toolbar?.root?.visibility = if (hidden) View.GONE else View.VISIBLE
        personalizeBinding?.personalizeBottomButtons?.visibility = if (hidden) View.GONE else View.VISIBLE
        toggleViewsWithTopAndBottomBar(hidden)
    }

    private fun onItemClicked(view: View, data: Any) {
        // A String counts as an image URL only when it comes from the articleImage view; other
        // strings are ignored.
        when (data) {
            is NextArticleModel -> {
                // The target is one page past presenter.articleIndex, for example 3 to 4, and it
                // is reported at once; with no presenter the tap is ignored.
                val next = (presenter?.articleIndex ?: return) + 1
                articlesRecycler?.smoothScrollToPosition(next)
                presenter?.onSwipe(next)
            }
            is ArticleParentIssueModel -> presenter?.openIssue(data)
            is String -> if (view.id == R.id.articleImage) startActivity(ZoomableImageFullScreenActivity.newIntent(requireContext(), data))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The static callback outlives this view, so it is cleared to keep the service off the
        // destroyed buttons; the reading itself continues.
        TTSForegroundService.onStateChanged = null
        adapter = null
    }

    override fun onDestroy() {
        super.onDestroy()
        foregroundObserver = null
        // Reading stops only when the fragment is being removed; foregroundObserver is cleared on
        // every destroy.
        if (isRemoving) context?.let { TTSForegroundService.stop(it) }
    }
}
