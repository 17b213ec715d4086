/*
 * Shows an article as a list of item views in a RecyclerView, fed by the view model's `articles`
 * LiveData. The host must call initWithArticle while the view exists; it sets up the layout
 * manager, adapter, display mode, text size and scroll listener, and passes the article to the
 * view model. Each list the view model emits gets nav-toggle and click listeners that call back
 * into the fragment before going to the adapter. `binding` is non-null only between onCreateView
 * and onDestroyView, and view-dependent calls outside that window do nothing.
 */
package com.evdarix.onereader.feature.article

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.onereader.R
import com.evdarix.onereader.data.DisplayMode
import com.evdarix.onereader.data.article.ArticleNative
import evdarix.onereader.ArticleAdapter
import evdarix.onereader.ArticleAdapter.ArticleItemView
import evdarix.onereader.ArticleBinding
import evdarix.onereader.ArticleViewModel2
import evdarix.onereader.Navigator

class ArticleFragment() : Fragment() {

    private lateinit var article: ArticleNative

    /**
     * Set only by initWithArticle; while null, top-bar, scroll and open-issue callbacks are
     * dropped.
     */
    private var readerActions: ReaderActions? = null

    interface ReaderActions {
        fun hideTopBar()
        fun showTopBar()
        fun scrolling(offset: Float)
        fun onOpenIssueClicked(article: ArticleNative)
    }

    private var binding: ArticleBinding? = null

    private val viewModel by viewModels<ArticleViewModel2>()

    private val adapter by lazy { createAdapter() }

    /**
     * Returns 0 when there is no view.
     */
    fun getCurrentScrollOffset(): Float = binding?.recyclerView?.computeVerticalScrollOffset()?.toFloat() ?: 0f

    private fun toggleNavViewsVisibility(shouldShow: Boolean?) {
        // Both null and false hide the top bar; only true shows it.
        if (shouldShow == true) {
            readerActions?.showTopBar()
        } else {
            readerActions?.hideTopBar()
        }
    }

    fun initWithArticle(
        article: ArticleNative,
        isFaceCropEnabled: Boolean,
        isArticleTextSelectable: Boolean,
        displayMode: DisplayMode,
        textSizeMultiplier: Float,
        readerActions: ReaderActions? = null
    ) {
        // With no view this returns before storing anything, including `article`, which the
        // open-issue click handler reads.
        binding ?: return
        this.readerActions = readerActions
        this.article = article
        updateDisplayMode(displayMode)
        updateTextSize(textSizeMultiplier)
        binding!!.recyclerView.layoutManager = LinearLayoutManager(context)
        viewModel.setArticle(article, isFaceCropEnabled, isArticleTextSelectable)
        binding!!.recyclerView.adapter = adapter
        binding!!.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Reports to the actions passed to this call, not to the current field value
                readerActions?.scrolling(recyclerView.computeVerticalScrollOffset().toFloat())
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ArticleBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        observeArticle()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    private fun observeArticle() {
        // Observing with viewLifecycleOwner stops updates at onDestroyView, so bindItems never
        // runs without a view.
        viewModel.articles.observe(viewLifecycleOwner) { articleViews ->
            bindItems(this, articleViews)
        }
    }

    fun scrollToTop() {
        binding?.recyclerView?.smoothScrollToPosition(0)
    }

    fun updateDisplayMode(displayMode: DisplayMode) {
        val binding = binding ?: return
        viewModel.setDisplayMode(displayMode)
        binding.recyclerView.setBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                if (displayMode == DisplayMode.LIGHT) R.color.or_summary_background_light else R.color.or_summary_background_dark
            )
        )
    }

    /**
     * Unlike updateDisplayMode, this reaches the view model even when no view exists.
     */
    fun updateTextSize(textSize: Float) {
        viewModel.setTextSize(textSize)
    }


    companion object {
        private fun createAdapter(): ArticleAdapter {
            return ArticleAdapter()
        }

        /**
         * Takes the fragment explicitly because it lives in the companion; its listeners capture
         * that fragment.
         */
        private fun bindItems(
            articleFragment: ArticleFragment,
            views: List<ArticleItemView>
        ) {
            views.forEach {
                it.setOnToggleNavListener { shouldShow -> articleFragment.toggleNavViewsVisibility(shouldShow) }
                it.setOnClickListener { view, data -> articleFragment.onArticleViewClickListener(view, data) }
            }

            // Reading `adapter` here may be its first use, which creates it lazily.
            articleFragment.adapter.submitList(views)
        }
    }

    private fun onArticleViewClickListener(view: View, data: Any) {
        when (view.id) {
            R.id.articleImage, R.id.prime_image -> {
                // For the image ids, `data` is cast to String and handed with the ImageView to the
                // zoom screen.
                Navigator.openZoomableImage(requireActivity(), view as ImageView, data as String)
            }
            // Clicks on any id not listed here are ignored.
            R.id.parentConstraint, R.id.openIssue, R.id.issueDescription -> {
                readerActions?.onOpenIssueClicked(article)
            }
        }
    }
}
