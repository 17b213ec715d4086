package com.evdarix.onereader.feature.article

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.Insets
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.distinctUntilChanged
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.onereader.R
import com.evdarix.onereader.data.DisplayMode
import com.evdarix.onereader.data.article.IArticle
import com.evdarix.onereader.databinding.OrArticlesPersonalizeButtonsBinding
import com.evdarix.onereader.databinding.OrToolbarBinding
import com.evdarix.onereader.feature.OneReaderActivity
import com.evdarix.onereader.feature.base.view.OrFallbackView
import com.evdarix.onereader.feature.base.view.layout.PreloadLinearLayoutManager
import com.evdarix.onereader.repository.BaseListener
import com.evdarix.onereader.utils.hide
import com.evdarix.onereader.utils.show
import com.evdarix.onereader.utils.translateFromCurrentPositionToLeftWithAlpha
import com.evdarix.onereader.utils.translateFromCurrentPositionToRightWithAlpha
import com.evdarix.onereader.utils.translateFromLeftToCurrentPositionWithAlpha
import com.evdarix.onereader.utils.translateFromRightToCurrentPositionWithAlpha
import com.evdarix.onereader.utils.translateToBottom
import evdarix.onereader.ArticleFragmentBinding
import evdarix.onereader.ArticleReaderViewModel
import evdarix.onereader.ArticleViewModel
import evdarix.onereader.ArticleViewModelFactory
import evdarix.onereader.AssetsRepository
import evdarix.onereader.Navigator
import evdarix.onereader.ReaderPageFragment
import evdarix.onereader.ToolbarBinder
import evdarix.onereader.UiCancellableTask
import evdarix.onereader.applyMargin
import evdarix.onereader.applyPadding
import evdarix.onereader.applyWindowInsets
import evdarix.onereader.getMainFrameHeight
import evdarix.onereader.readerPreferences

class ArticleFragment2 : BaseArticleFragment() {

    private var pageLoader: AssetsRepository? = null
    private var article: IArticle? = null
    private var searchResultArticles: List<IArticle>? = null
    /** The position to open among all the articles when no article is given. */
    private var articleIndex: Int = 0
    private var currentPage: Int = 0
    private var binding: ArticleFragmentBinding? = null
    private var summaryFragment: ReaderPageFragment? = null
    private var pageRequest: UiCancellableTask? = null

    private fun showPage(pageNumber: Int) {
        val binding = binding ?: return

        var pageResult: Bitmap? = null
        // Set when the main preview must show the page as soon as it is loaded
        var animated: Boolean = false

        val listener = object : BaseListener<Bitmap> {
            override fun onSuccessListener(result: Bitmap) {
                // The load can finish after onDestroyView has cleared binding. The result is then
                // dropped.
                val currentBinding = this@ArticleFragment2.binding ?: return
                pageResult = result
                currentBinding.secondPageImage.setImageBitmap(result)

                if (animated)
                    currentBinding.mainPageImage.setImageBitmap(result)
            }
        }
        pageRequest?.cancel()
        val request = UiCancellableTask(listener)
        pageLoader?.loadThumbnail(requireContext(), pageNumber, null, request)
        // Only the latest request is kept, and onStop cancels it.
        pageRequest = request
        // If the loader answered synchronously, pageResult is already set here. Otherwise this
        // clears the second card until the listener fills it.
        binding.secondPageImage.setImageBitmap(pageResult)
        binding.secondPageIndicator.text = requireContext().resources.getString(R.string.or_pdf_page_indicator, pageNumber)

        // Runs once the main card has slid out. It shows the loaded page, or sets animated when
        // the bitmap has not arrived so the listener fills the main image later. The zero-duration
        // animation puts the main card back in place and fully opaque.
        val afterTransition: () -> Unit = {
            binding.mainPageImage.setImageBitmap(pageResult)
            binding.mainPageIndicator.text = requireContext().resources.getString(R.string.or_pdf_page_indicator, pageNumber)
            if (pageResult == null) animated = true
            binding.mainFishEyeCardView.animate().translationX(0F).alpha(1F).setDuration(0L)
        }

        // A lower page slides the old page out to the right and the new one in from the left. A
        // higher page does the opposite.
        if (pageNumber < currentPage) {
            binding.secondFishEyeCardView.translateFromLeftToCurrentPositionWithAlpha()
            binding.mainFishEyeCardView.translateFromCurrentPositionToRightWithAlpha(afterTransition)
        } else if (pageNumber > currentPage) {
            binding.secondFishEyeCardView.translateFromRightToCurrentPositionWithAlpha()
            binding.mainFishEyeCardView.translateFromCurrentPositionToLeftWithAlpha(afterTransition)
        } else {
            binding.mainPageIndicator.text = requireContext().resources.getString(R.string.or_pdf_page_indicator, pageNumber)
            if (pageResult != null) binding.mainPageImage.setImageBitmap(pageResult)
            else animated = true
        }
    }

    override fun bindButtonListeners() {
        super.bindButtonListeners()
        val binding = binding ?: return
        binding.mainFishEyeCardView.setOnClickListener {
            // A non-null article list means search mode, which the back navigation is told about.
            val hasArticles = (presenter as ArticleViewModel).articles2 != null
            Navigator.popArticleBackStack(requireActivity() as OneReaderActivity, hasArticles)
        }
    }

    private fun observeSearchResults() {
        val binding = binding ?: return
        val viewModel = presenter as ArticleViewModel? ?: return
        val articles = viewModel.articles2 ?: return
        viewModel.displayModeLiveData.observe(viewLifecycleOwner) {
            updateDisplayMode(it)
        }
        // indexOf gives -1 when the current article is not among the search results.
        binding.toolbar.searchResultCounter.updateCounter(articles.indexOf(viewModel.currentArticle), articles.size)
        articlesRecycler?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // The counter is refreshed only once scrolling settles. It uses the first fully
                // visible item, not a partly visible one.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val firstVisibleItemPosition =
                        (articlesRecycler?.layoutManager as PreloadLinearLayoutManager?)?.findFirstCompletelyVisibleItemPosition() ?: return
                    toolbar?.searchResultCounter?.updateCounter(firstVisibleItemPosition, articles.size)
                }
            }
        })
    }

    private fun observeCurrentPage() {
        val vm = presenter ?: return
        val currentPageLiveData = vm.firstPageLiveData ?: return
        currentPageLiveData.observe(viewLifecycleOwner) {
            onPageChanged(it)
        }
    }

    private fun updateToolbarState() {
        val binding = binding ?: return
        val readerSettings = readerSession?.readerSettings
        ToolbarBinder.bind(
            binding.toolbar,
            readerSession != null && readerSettings?.isSummaryEnabled ?: false,
            true
        )
        updateSearchControls()
    }


    private fun updateDisplayMode(it: DisplayMode) {
        val binding = binding ?: return
        binding.toolbar.searchResultCounter.setDisplayMode(it)
    }

    override val progressBar: ProgressBar?
        get() = binding?.progressBar

    override val fallbackView: OrFallbackView?
        get() = null

    override val articlesRecycler: RecyclerView?
        get() = binding?.articlesRecycler

    override val articlesConstraintLayout: ConstraintLayout?
        get() = binding?.articlesConstraintLayout

    override val toolbar: OrToolbarBinding?
        get() = binding?.toolbar

    override fun bindToolbar() {
        super.bindToolbar()
        val binding = binding ?: return
        binding.toolbar.summaryButton.setOnClickListener {
            Navigator.showDialogFragment(
                parentFragmentManager,
                presenter?.articleIndex ?: 0
            )
        }
    }

    private fun updateSearchControls() {
        val binding = binding ?: return
        val articles = (presenter as ArticleViewModel).articles2
        val currentArticle = (presenter as ArticleViewModel).currentArticle
        // Search mode needs both the result list and a current article. Otherwise the toolbar
        // keeps what ToolbarBinder set.
        if (articles != null && currentArticle != null) {
            binding.toolbar.summaryButton.hide()
            binding.toolbar.searchButton.hide()
            binding.toolbar.searchResultCounter.show()
        }
    }

    private fun onPageChanged(page: Int) {
        currentPage = page
        showPage(page)
        // summaryFragment is looked up by tag and can be null, in which case only this fragment
        // follows the page.
        summaryFragment?.goToPage(page, true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View {
        val viewBinding = ArticleFragmentBinding.inflate(inflater, container, false)
        binding = viewBinding
        // The personalize buttons are bound from the same root view as the article layout.
        personalizeBinding = OrArticlesPersonalizeButtonsBinding.bind(viewBinding.root)
        return viewBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // observeSearchResults adds a scroll listener on each view creation. Clearing them here
        // keeps one listener per view.
        articlesRecycler?.clearOnScrollListeners()
        // Dropping the binding makes later callbacks and load results return early.
        binding = null
    }

    override fun onPause() {
        super.onPause()

        // Only when the fragment is really leaving, not on a plain pause, is the landscape lock
        // reapplied to the activity.
        if (isRemoving && readerSession?.readerSettings?.isLandscapeOnly == true)
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    override fun onStop() {
        super.onStop()
        pageRequest?.cancel()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.applyWindowInsets { windowInsets ->
            applyInsetsToViews(windowInsets)
        }

        val ctxt = requireContext()
        val prefs = ctxt.readerPreferences()

        // Without a reader session no presenter is created and none of the observers or listeners
        // are attached.
        readerSession?.let {
            presenter = ViewModelProvider(
                this,
                ArticleViewModelFactory(it, article, searchResultArticles, prefs)
            ).get(ArticleViewModel::class.java)
            if (article == null && savedInstanceState == null) presenter?.articleIndex = articleIndex
            presenter?.onConfigurationChanged(requireContext().resources.configuration)
            observeErrors()
            pageLoader = it.assetsRepository
            summaryFragment =
                parentFragmentManager.findFragmentByTag(ReaderPageFragment::class.java.getName()) as ReaderPageFragment?
            setupArticlesRecycler()
            bindButtonListeners()
            bindToolbar()
            observeDisplaySettings()
            observeSearchResults()
            observeArticles()
            observeViewState()
            observeCurrentPage()
            presenter?.refreshLayout()
            // The cards start visible, as if the navigation bars were shown.
            toggleViewsWithTopAndBottomBar(false)
        }
    }

    fun observeViewState() {
        val viewModel = presenter ?: return
        val data: LiveData<ArticleReaderViewModel.LoadResult> = viewModel.articleLiveData

        // Repeated equal results are skipped, so the toolbar is not rebound for the same state.
        data.distinctUntilChanged().observe(viewLifecycleOwner) {
            handleViewState(it)
        }
    }

    private fun handleViewState(it: ArticleReaderViewModel.LoadResult) {
        when (it) {
            is ArticleReaderViewModel.LoadResult.ProductLoaded -> updateToolbarState()
            is ArticleReaderViewModel.LoadResult.ErrorResult -> presenter?.postError(it.error)
        }
    }

    fun refreshData() {
        presenter?.refreshPage()
    }

    override fun toggleViewsWithTopAndBottomBar(navViewsAreHidden: Boolean) {
        val binding = binding ?: return
        // Both bindings are needed because the slide distance downward is the height of the bottom
        // personalize buttons.
        val personalizeBinding = personalizeBinding ?: return

        binding.mainFishEyeCardView.translateToBottom(
            navViewsAreHidden,
            toBottom = personalizeBinding.personalizeBottomButtons.height.toFloat(),
            toTop = -requireActivity().getMainFrameHeight().toFloat())
        binding.secondFishEyeCardView.translateToBottom(
            navViewsAreHidden,
            toBottom = personalizeBinding.personalizeBottomButtons.height.toFloat(),
            toTop = -requireActivity().getMainFrameHeight().toFloat())
        // The cards fade out when the navigation views are hidden and fade back in when they show.
        binding.mainFishEyeCardView.animate().alpha(if (navViewsAreHidden) 0F else 1F).start()
        binding.secondFishEyeCardView.animate().alpha(if (navViewsAreHidden) 0F else 1F).start()
    }

    fun showArticle(article: IArticle) {
        val viewBinding = binding ?: return
        presenter?.openArticle(article)
        // articleIndex is read after openArticle, with position 0 used when there is no presenter.
        viewBinding.articlesRecycler.scrollToPosition(presenter?.articleIndex ?: 0)
    }

    private fun applyInsetsToViews(windowInsets: Insets) {
        toolbar?.root?.applyPadding(top = windowInsets.top)
        toolbar?.closeButton?.applyMargin(left = windowInsets.left)
        toolbar?.summaryButton?.applyMargin(right = windowInsets.right)
        // The bottom buttons take the side and bottom insets as padding, while the cards take only
        // the right inset as margin.
        personalizeBinding?.personalizeBottomButtons?.applyPadding(
            left = windowInsets.left,
            right = windowInsets.right,
            bottom = windowInsets.bottom
        )
        binding?.mainFishEyeCardView?.applyMargin(right = windowInsets.right)
        binding?.secondFishEyeCardView?.applyMargin(right = windowInsets.right)
    }

    companion object {
        /** Opens the articles at [articleIndex] (OneReaderArticlesActivity). */
        fun newInstance(articleIndex: Int) = ArticleFragment2().apply {
            this.articleIndex = articleIndex
        }

        fun newInstance(
            article: IArticle
        ) = ArticleFragment2().apply {
            this.article = article
        }

        fun newInstanceForSearch(
            searchResultArticles: List<IArticle>,
            currentArticle: IArticle
        ) = ArticleFragment2().apply {
            this.article = currentArticle
            this.searchResultArticles = searchResultArticles
        }
    }
}
