/*
 * Shows a full-screen dialog with a sliding summary panel: a row of rubrics above a list of
 * articles. When the session has a search provider, the article list can switch to search results.
 * The view model drives everything through LiveData. Product state sets the rubric direction and
 * the toolbar, then starts article loading. Rubric state switches between placeholders and rubric
 * items, and article and search state fill the one shared articles adapter. Each data-built
 * article list goes through submitArticles, whose commit callback scrolls once to
 * articlesPosition. Closing plays a slide-out animation, and only when it ends is the dialog
 * dismissed and any pending article passed on.
 */
package evdarix.onereader

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.onereader.R
import com.evdarix.onereader.data.DisplayMode
import com.evdarix.onereader.data.article.IArticle
import com.evdarix.onereader.data.product.PageDirection
import com.evdarix.onereader.data.product.Product
import com.evdarix.onereader.feature.OneReaderActivity
import com.evdarix.onereader.feature.article.ArticleFragment2
import com.evdarix.onereader.feature.base.view.layout.CenterLayoutManager
import com.evdarix.onereader.feature.summary.view.SummarySearchEmptyView
import com.evdarix.onereader.feature.summary.view.SummarySearchView
import com.evdarix.onereader.utils.hide
import com.evdarix.onereader.utils.show
import com.evdarix.onereader.utils.animateEnterAlpha
import com.evdarix.onereader.utils.animateExitAlpha
import com.evdarix.onereader.utils.translateFromLeftToRight
import com.evdarix.onereader.utils.translateFromRightToLeft

class SummarySearchFragment : ReaderDialogFragment()
{
    /**
     * Exists only between onCreateView and onDestroyView. Every helper reads it through a null
     * check and silently returns once the view is gone.
     */
    private var binding      : SummaryFragmentBinding? = null
    /**
     * Assigned only when the product state reports Loaded. applyToolbar reads product.subtitle, so
     * it must not run before that.
     */
    private lateinit var product : Product

    private var assetsRepository  : AssetsRepository?           = null
    private var viewModel         : SummaryViewModel?           = null
    /**
     * Looked up by tag in onCreate. If present, the view model is built in article mode, and this
     * fragment takes priority over searchFragment when a pending article is delivered.
     */
    private var articleFragment   : ArticleFragment2?            = null
    /**
     * Set by a long-press and handed over in onSummaryDismissed, after the close animation has
     * finished.
     */
    private var pendingArticle    : IArticle?                   = null

    /**
     * These lazy members are created on first access and kept for the fragment's lifetime, so
     * every new view reuses the same adapters, animator and layout managers.
     */
    private val rubricsAdapter: RubricsAdapter by lazy { createRubricsAdapter() }
    private val rubricsLayoutManager: CenterLayoutManager by lazy { createRubricsLayoutManager() }
    private val articlesAdapter: ArticlesAdapter by lazy { createArticlesAdapter() }
    private val itemAnimator: DefaultItemAnimator by lazy { createItemAnimator() }
    private val articlesLayoutManager: LinearLayoutManager by lazy { createArticlesLayoutManager() }

    /**
     * summaryVisible becomes false only when the close animation ends. closing is true while that
     * animation runs, so a second close request is ignored.
     */
    private var summaryVisible    : Boolean                     = true
    private var closing           : Boolean                     = false

    /**
     * articlesPosition is the first visible row, saved when scrolling stops. scrollRestored is
     * true once that position has been applied after a list commit, and it is reset to false
     * wherever the next list should scroll again.
     */
    private var articlesPosition  : Int                         = 0
    private var scrollRestored    : Boolean                     = false
    private var searchFragment    : ReaderPageFragment?        = null

    private fun showSearchView()
    {
        binding?.toolbar?.searchView?.visibility = View.VISIBLE
    }

    /**
     * A null state means no search is active, so the rubric view and the normal article list come
     * back. Every other state keeps the search view shown and only changes what the empty view
     * displays.
     */
    private fun onSearchStateChanged(
        searchState: SummaryViewModel.SearchState?
    ) {
        val currentBinding = binding ?: return

        when (searchState) {

            null -> {
                hideSearchView()
                currentBinding.emptyView.state = null
                showRubricArticles()
                showArticlesList()
            }

            is SummaryViewModel.SearchState.SearchStarted -> {
                hideResults()
                showSearchView()
                currentBinding.emptyView.state = SummarySearchEmptyView.State.StartedState
            }

            is SummaryViewModel.SearchState.SearchRequested -> {
                hideResults()
                showSearchView()
                currentBinding.emptyView.state = null
                showEmptyResults()
            }

            is SummaryViewModel.SearchState.SearchNoResult -> {
                hideResults()
                showSearchView()
                currentBinding.emptyView.state =
                    SummarySearchEmptyView.State.SearchResultEmpty(searchState.text)
            }

            is SummaryViewModel.SearchState.SearchError -> {
                hideResults()
                showSearchView()
                currentBinding.emptyView.state = SummarySearchEmptyView.State.ErrorState
            }

            is SummaryViewModel.SearchState.SearchErrorLength -> {
                hideResults()
                showSearchView()
                currentBinding.emptyView.state = SummarySearchEmptyView.State.LengthErrorState
            }

            is SummaryViewModel.SearchState.SearchErrorInternet -> {
                hideResults()
                showSearchView()
                currentBinding.emptyView.state = SummarySearchEmptyView.State.InternetErrorState
            }

            is SummaryViewModel.SearchState.SearchResult -> {
                // Results take over the whole list area. Removing the item animator makes the swap
                // from the article list appear without item animations.
                currentBinding.rubricsRecycler.setVisibility(View.GONE)
                currentBinding.articlesRecycler.itemAnimator = null
                currentBinding.articlesRecycler.setVisibility(View.VISIBLE)
                showSearchView()
                currentBinding.emptyView.state = null
                showSearchResultsWithHighlights()
            }
        }
    }

    /**
     * An empty list returns early and leaves the current rows in place. Null articles, and all
     * articles while viewModel is null, are dropped. A click passes the article to toggleBookmark,
     * and a long-press selects it for opening after close.
     */
    private fun onArticlesLoaded(articles: List<IArticle?>)
    {
        if (articles.isEmpty()) return

        val items = articles.mapNotNull { article ->
            if (article == null) return@mapNotNull null
            viewModel?.createArticleItem(article)?.apply {
                onClick = { onRubricArticleOpened(article) }
                onLongClick = { onRubricArticleSelected(article) }
            }
        }

        submitArticles(items)
    }

    private fun onRubricArticleSelected(article: IArticle) = selectPendingArticle(article)

    private fun onRubricArticleOpened(article: IArticle) = openArticle(article)

    /**
     * Storing the article first matters: onSummaryDismissed reads pendingArticle only after the
     * slide-out animation ends.
     */
    private fun selectPendingArticle(article: IArticle)
    {
        pendingArticle = article
        closeSummary()
    }

    /**
     * Does not navigate. The article goes to the view model's toggleBookmark.
     */
    private fun openArticle(article: IArticle)
    {
        viewModel?.toggleBookmark(article)
    }

    private fun showSearchResultsWithHighlights()
    {
        // Reads the current value directly and does nothing unless it is SearchResult. The header
        // counts all results, for example 3 results give a counter item reading 3.
        val searchState = viewModel?.searchState?.value as? SummaryViewModel.SearchState.SearchResult ?: return
        val header = viewModel?.createSearchCounterItem(searchState.results.size)
        val articles = viewModel?.getSearchResults().orEmpty()

        // Each article is matched to its result by mid equal to id. With no match the title is
        // null and the highlights are empty. A long-press opens the activity list instead of
        // selecting the article.
        val articleItems = articles.mapNotNull { article ->
            val result = searchState.results.firstOrNull { it.article.mid == article.id }
            viewModel?.createHighlightArticleItem(
                article = article,
                title = result?.article?.title,
                highlights = result?.highlights.orEmpty()
            )?.apply {
                onClick = { onSearchArticleOpened(article) }
                onLongClick = { openArticleInActivity(article) }
            }
        }

        // listOfNotNull drops a missing header. Setting the position to 0 and scrollRestored to
        // false makes the commit callback scroll the new results to the top.
        val items = listOfNotNull(header) + articleItems
        scrollRestored = false
        articlesPosition = 0
        submitArticles(items)
    }

    private fun onSearchArticleOpened(article: IArticle)
    {
        openArticle(article)
    }

    private fun openArticleInActivity(article: IArticle)
    {
        // Throws when the host activity is anything else. The whole result list is passed along
        // with the chosen article.
        if (activity !is OneReaderActivity)
            throw Exception("Parent Activity should be OneReaderActivity")

        binding?.toolbar?.searchView?.clearFocus()
        Navigator.openArticleList(activity as OneReaderActivity, viewModel?.getSearchResults().orEmpty(), article)
    }

    private fun onSearchArticleSelected(article: IArticle)
    {
        binding?.toolbar?.searchView?.clearFocus()
        selectPendingArticle(article)
    }

    /**
     * After the empty list commits, onArticlesListCommitted sets the articles recycler to visible
     * again, with no rows in it.
     */
    private fun showEmptyResults() {
        val currentBinding = binding ?: return
        currentBinding.rubricsRecycler.visibility = View.GONE
        currentBinding.articlesRecycler.visibility = View.GONE
        submitArticles(listOf())
    }
    private fun hideSearchView() {
        binding?.toolbar?.searchView?.visibility = View.GONE
    }

    /**
     * Rebuilds rows from the current articles state value; a null value yields an empty list. A
     * long-press here clears search focus before selecting the article.
     */
    private fun showArticlesList()
    {
        val currentBinding = binding ?: return
        val items   = viewModel?.getArticlesState()?.value?.let { articles ->
            articles.filterNotNull().mapNotNull { article ->
                viewModel?.createArticleItem(article)?.apply {
                    onClick = { openArticle(article) }
                    onLongClick = { onSearchArticleSelected(article) }
                }
            }
        }

        // Resetting both fields sends the list back to the top once the rebuilt rows commit.
        scrollRestored = false
        articlesPosition = 0
        currentBinding.rubricsRecycler.visibility = View.VISIBLE
        currentBinding.articlesRecycler.visibility = View.VISIBLE
        submitArticles(items ?: emptyList())
    }

    /**
     * The animator is dropped together with the lists, and showRubricArticles or the search view's
     * onCancel restores it.
     */
    private fun hideResults() {
        val currentBinding = binding ?: return
        currentBinding.rubricsRecycler.visibility = View.GONE
        currentBinding.articlesRecycler.visibility = View.GONE
        currentBinding.articlesRecycler.itemAnimator = null
    }

    private fun showRubricArticles() {
        val currentBinding = binding ?: return
        currentBinding.rubricsRecycler.visibility = View.VISIBLE
        currentBinding.articlesRecycler.visibility = View.VISIBLE
        currentBinding.articlesRecycler.itemAnimator = itemAnimator
    }

    /**
     * Without a search provider, only the search button is hidden. The search state is then never
     * observed, so this fragment never leaves the rubric view.
     */
    private fun setupSearch()
    {
        val currentBinding = binding ?: return
        if (getSession()?.searchProvider == null)
        {
            currentBinding.toolbar.searchButton.hide()
            return
        }

        currentBinding.toolbar.summaryButton.hide()

        val displayMode = viewModel?.displayMode ?: DisplayMode.AUTO

        currentBinding.emptyView.displayMode = displayMode
        currentBinding.toolbar.searchView.setDisplayMode(displayMode)

        // The observer fires only after the view lifecycle starts. It receives the latest state,
        // including one kept in the view model from an earlier view.
        viewModel?.searchState?.observe(viewLifecycleOwner) { searchState ->
            onSearchStateChanged(searchState)
        }

        // Text from an existing search state is written into the view before its listeners are
        // installed.
        viewModel?.searchState?.value?.let { currentBinding.toolbar.searchView.setSearchedText(it.text) }
        currentBinding.toolbar.searchView.setupListeners()
        currentBinding.toolbar.searchView.setOnSummarySearchListener(
            object : SummarySearchView.OnSummarySearchListener
            {
                override fun onSearchTextChanged(searchText: String) { viewModel?.beginSearch(searchText) }
                override fun onSearch() { viewModel?.performSearch() }
                // Clearing the search state leads, through the observer, back to the rubric list;
                // the animator is also put back here directly.
                override fun onCancel() {
                    viewModel?.clearSearch()
                    binding?.articlesRecycler?.itemAnimator = itemAnimator
                }
            }
        )

        currentBinding.toolbar.searchButton.show()
        ImageViewCompat.setImageTintList(
            currentBinding.toolbar.searchButton,
            DisplayModeColors2.getIconTint(displayMode, requireContext())
        )
        // Starts a search with empty text; the view model decides which state that produces.
        currentBinding.toolbar.searchButton.setOnClickListener { viewModel?.beginSearch("") }
        currentBinding.emptyView.onRetry = { retrySearch() }
    }

    private fun bindFragmentCloseOnly() { closeSummary() }

    /**
     * Returns true while the panel is still shown or still sliding out. Example: the first call
     * starts the animation and returns true, and a second call during the animation does nothing
     * and also returns true.
     */
    fun closeSummary() : Boolean
    {
        if (summaryVisible && closing.not())
            hideSummary()

        return summaryVisible
    }

    /**
     * The dialog is dismissed before the pending article is delivered. The article fragment
     * receives it if one was found; otherwise the page fragment does, if present.
     */
    private fun onSummaryDismissed()
    {
        summaryVisible = false
        closing = false
        dismiss()

        val currentPendingArticle    = pendingArticle ?: return
        val currentArticleFragment   = articleFragment
        val currentSearchFragment    = searchFragment

        if (currentArticleFragment != null)
            currentArticleFragment.showArticle(currentPendingArticle)
        else
            currentSearchFragment?.openArticle(currentPendingArticle)
    }

    private fun showSummary()
    {
        val currentBinding = binding ?: return
        currentBinding.summaryConstraint.translateFromRightToLeft()
        currentBinding.transparentBackground.animateEnterAlpha()
    }

    /**
     * closing is set before the animation starts so repeated taps are ignored. onSummaryDismissed
     * runs from the slide's end callback.
     */
    private fun hideSummary()
    {
        val currentBinding = binding ?: return
        closing = true
        currentBinding.summaryConstraint.translateFromLeftToRight { onSummaryDismissed() }
        currentBinding.transparentBackground.animateExitAlpha()
    }

    private fun observeProduct()
    {
        // distinctUntilChanged skips repeated equal states. A Loaded product sets the rubric
        // direction and the toolbar before any article loading starts. Error and null states are
        // ignored.
        val state = viewModel?.getProductState() ?: return
        state
            .distinctUntilChanged()
            .observe(viewLifecycleOwner) { state ->
                when (state)
                {
                    is SummaryViewModel.ProductState.Loaded ->
                    {
                        product = state.product
                        rubricsLayoutManager.reverseLayout = product.direction == PageDirection.RIGHT_TO_LEFT
                        applyToolbar()
                        viewModel?.loadArticles()
                    }

                    is SummaryViewModel.ProductState.Error, null -> { }
                }
            }
    }

    private fun observeSearchState()
    {
        // Observes the rubric state, not the search state, and skips null values.
        val rubricsState = viewModel?.getRubricsState() ?: return
        rubricsState
            .distinctUntilChanged()
            .observe(viewLifecycleOwner) { rubricsState ->
                rubricsState?.let { onRubricsStateChanged(it) }
            }
    }

    /**
     * Cleared shows placeholders without animation and Ready shows them with animation, so both
     * suppress layout until rubric names arrive.
     */
    private fun onRubricsStateChanged(rubricsState: SummaryViewModel.RubricState)
    {
        when (rubricsState)
        {
            SummaryViewModel.RubricState.Cleared                   -> resetAdapters()
            is SummaryViewModel.RubricState.RubricsLoaded -> showRubrics(rubricsState.rubrics)
            is SummaryViewModel.RubricState.Ready          -> submitAdapters(animated = true)
        }
    }

    private fun observeArticles()
    {
        // If a search is already active when the view is created, article state is not observed at
        // all during this view's life.
        if (viewModel?.searchState?.value != null) return

        viewModel?.getArticlesState()
            ?.observe(viewLifecycleOwner) { articles -> onArticlesLoaded(articles) }
    }

    /**
     * Returns silently when the binding, session, reader settings or view model is missing. Any
     * display mode other than DARK or LIGHT uses the default summary background.
     */
    private fun applyToolbar()
    {
        val currentBinding = binding ?: return
        val currentSession = getSession() ?: return
        val readerSettings = currentSession.readerSettings ?: return
        val currentViewModel = viewModel ?: return
        val toolbar = ToolbarModel.create(readerSettings, getString(R.string.or_summary), product.subtitle)

        ToolbarBinder.bind(currentBinding.toolbar, toolbar, currentViewModel.displayMode)
        ToolbarBinder.setup(currentBinding.toolbar)
        ToolbarBinder.bindStatusBar(currentBinding.toolbar, toolbar, currentViewModel.displayMode, requireActivity())
        currentBinding.summaryConstraint.setBackgroundColor(when (currentViewModel.displayMode) {
            DisplayMode.DARK -> ContextCompat.getColor(requireContext(), R.color.or_summary_background_dark)
            DisplayMode.LIGHT -> ContextCompat.getColor(requireContext(), R.color.or_summary_background_light)
            else -> ContextCompat.getColor(requireContext(), R.color.or_summary_background)
        })
    }

    /**
     * The rubrics layout manager is first read here, so its direction comes from the product only
     * if the product already loaded; otherwise observeProduct corrects it.
     */
    private fun setupRecyclers()
    {
        val currentBinding = binding ?: return

        currentBinding.articlesRecycler.layoutManager = articlesLayoutManager
        currentBinding.articlesRecycler.itemAnimator = itemAnimator
        currentBinding.articlesRecycler.adapter = articlesAdapter

        currentBinding.articlesRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener()
        {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = Unit

            // The position is saved only when scrolling comes to rest, not on every scroll step.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    articlesPosition = articlesLayoutManager.findFirstVisibleItemPosition()
                }
            }
        })

        // The touch handler always returns false, so the list still scrolls; any touch only takes
        // focus away from the search field.
        currentBinding.articlesRecycler.setOnTouchListener { view, event -> onArticlesTouch(currentBinding, view, event) }
        currentBinding.rubricsRecycler.layoutManager = rubricsLayoutManager
        currentBinding.rubricsRecycler.adapter = rubricsAdapter
    }

    private fun setClickListeners()
    {
        val currentBinding = binding ?: return
        currentBinding.toolbar.closeButton.setOnClickListener { bindFragmentCloseOnly() }
        currentBinding.transparentBackground.setOnClickListener { bindFragmentCloseOnly() }
    }

    private fun applyWindowInsets(currentBinding: SummaryFragmentBinding, insets: Insets)
    {
        currentBinding.toolbar.root.applyPadding(top = insets.top)
        currentBinding.toolbar.closeButton.applyMargin(insets.left)
        currentBinding.toolbar.summaryButton.applyMargin(right = insets.right)
        currentBinding.rubricsRecycler.applyHorizontalPadding(insets.left, insets.right)
        currentBinding.articlesRecycler.applyPadding(left = insets.left, right = insets.right, bottom = insets.bottom)
    }

    /**
     * Lifts the layout suppression that submitAdapters put on both lists while placeholders were
     * shown.
     */
    private fun showRubrics(rubrics: ArrayList<String>)
    {
        val currentBinding = binding ?: return
        currentBinding.articlesRecycler.suppressLayout(false)
        currentBinding.rubricsRecycler.suppressLayout(false)

        val items = ArrayList<ListItem?>(rubrics.size)

        // Each click handler captures its own index. If viewModel is null, the added entry is
        // null.
        rubrics.forEachIndexed { index, rubric ->
            items += viewModel?.createRubricItem(rubric)?.apply { onClick = { onRubricClicked(index) } }
        }

        rubricsAdapter.submitList(items)
        // The first rubric is always selected after the rubric items arrive.
        selectRubric(0)
    }

    private fun createRubricsLayoutManager(): CenterLayoutManager
    {
        // The isInitialized check avoids an exception when the lazy value is first read before any
        // product has loaded. The direction is set again in observeProduct once the product
        // loads.
        val isRightToLeft = ::product.isInitialized && product.direction == PageDirection.RIGHT_TO_LEFT
        // Horizontal rubric strip, reversed for right-to-left products.
        return CenterLayoutManager(requireContext(), androidx.recyclerview.widget.RecyclerView.HORIZONTAL, isRightToLeft)
    }

    private fun createRubricsAdapter(): RubricsAdapter = RubricsAdapter()

    private fun createArticlesAdapter(): ArticlesAdapter = ArticlesAdapter()

    private fun createItemAnimator(): DefaultItemAnimator = DefaultItemAnimator()

    private fun createArticlesLayoutManager(): LinearLayoutManager = LinearLayoutManager(requireContext())

    private fun onRubricClicked(position: Int) = selectRubric(position)

    private fun setupDialogBackHandler() = installKeyListener()

    /**
     * Layout is suppressed on both lists while placeholders are shown; only showRubrics lifts it.
     */
    private fun submitAdapters(animated: Boolean)
    {
        val currentBinding = binding ?: return

        currentBinding.rubricsRecycler.suppressLayout(true)
        rubricsAdapter.submitList(viewModel?.createSmallPlaceholders(animated))

        currentBinding.articlesRecycler.suppressLayout(true)
        articlesAdapter.submitList(viewModel?.createArticlePlaceholders(animated))
    }

    /**
     * Only once a restore has happened does a rubric change reset the position to 0. Example:
     * newInstance(5) sets the position to 5 with scrollRestored false, so the first selection
     * keeps 5; after that restore, switching rubric scrolls to row 0.
     */
    private fun selectRubric(position: Int)
    {
        if (scrollRestored) { articlesPosition = 0; scrollRestored = false }
        viewModel?.setSelectedRubric(position)
        rubricsAdapter.setSelectedPosition(position)
        rubricsLayoutManager.scrollToPositionWithOffset(position, 0)
    }

    private fun resetAdapters() = submitAdapters(animated = false)

    private fun retrySearch()
    {
        viewModel?.performSearch()
    }

    private fun onArticlesTouch(
        currentBinding: SummaryFragmentBinding, view: View, event: MotionEvent
    ): Boolean {
        currentBinding.toolbar.searchView.clearFocus()
        return false
    }

    /**
     * All data-built article lists pass through here so the scroll restore runs after every
     * commit.
     */
    private fun submitArticles(articles: List<ListItem>)
    {
        articlesAdapter.submitList(articles) { onArticlesListCommitted() }
    }

    private fun onArticlesListCommitted()
    {
        binding?.articlesRecycler?.visibility = View.VISIBLE
        // The restore waits 100 ms after the commit, and is skipped if the view no longer exists.
        view?.postDelayed({ restoreScrollPosition() }, 100L)
    }

    /**
     * Runs at most once until some caller sets scrollRestored back to false.
     */
    private fun restoreScrollPosition()
    {
        if (scrollRestored.not())
        {
            articlesLayoutManager.scrollToPositionWithOffset(articlesPosition, 0)
            scrollRestored = true
        }
    }

    private fun installKeyListener() {
        dialog?.setOnKeyListener { _, keyCode, _ -> onDialogKey(keyCode) }
    }

    /**
     * The third parameter is ignored, so both the down and up events of Back call closeSummary.
     * The closing flag turns the second call into a no-op. Back is always consumed.
     */
    private fun onDialogKey(keyCode: Int) : Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) { closeSummary(); return true }
        return false
    }

    companion object
    {
        // The given position becomes the first restore target, applied after the first article
        // list commits.
        fun newInstance(articlePosition: Int) = SummarySearchFragment().apply {
            articlesPosition = articlePosition
            scrollRestored = false
        }
    }

    override fun getTheme(): Int = R.style.ORFullScreenDialog

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // A saved position overrides the one passed to newInstance.
        savedInstanceState?.let { if (it.containsKey("currentArticlesPosition")) articlesPosition = it.getInt("currentArticlesPosition") }

        val preferences     = DeviceUtils.preferences(requireContext())
        assetsRepository    = getSession()?.assetsRepository
        articleFragment     = this.parentFragmentManager.findFragmentByTag(ArticleFragment2::class.java.name) as ArticleFragment2?
        searchFragment      = this.parentFragmentManager.findFragmentByTag(ReaderPageFragment::class.java.name) as ReaderPageFragment?

        val currentSession          = getSession() ?: return
        val currentAssetsRepository = assetsRepository ?: return
        val currentSearchProvider   = currentSession.searchProvider
        // Article mode simply means an article fragment was found by tag.
        val isArticleMode           = articleFragment != null
        val allRubricTitle          = requireContext().getString(R.string.or_summary_all_rubric)

        val factory = SummaryViewModelFactory(currentSession, currentAssetsRepository, currentSearchProvider, preferences, isArticleMode, allRubricTitle)
        viewModel   = ViewModelProvider(this, factory)[SummaryViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) : View
    {
        val currentBinding  = SummaryFragmentBinding.inflate(inflater, container, false).also { binding = it }
        val rootView        = currentBinding.root

        // Insets are re-applied to the toolbar and lists whenever the window sends new insets.
        rootView.doOnApplyWindowInsets { insets ->
            applyWindowInsets(currentBinding, insets)
        }

        return currentBinding.root
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
        // The article fragment is refreshed whenever this view is destroyed, whether or not an
        // article was chosen.
        articleFragment?.refreshData()
        binding = null
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        super.onSaveInstanceState(outState)
        outState.putInt("currentArticlesPosition", articlesPosition)
    }

    /**
     * The enter animation starts first. Observers registered below deliver values only once the
     * view lifecycle starts, after all this setup, including adapters, has finished.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        showSummary()
        viewModel?.loadProduct()
        setupSearch()
        setClickListeners()
        setupRecyclers()
        observeProduct()
        observeSearchState()
        observeArticles()

        setupDialogBackHandler()
    }
}
