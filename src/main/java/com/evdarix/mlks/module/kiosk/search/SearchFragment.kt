/*
 * Shows a kiosk search screen where typing filters the stored titles by name while a
 * SearchArticlesView below the list searches articles with the same text. onViewCreated wires the
 * pieces in a fixed order: it creates the click LiveData, builds the adapter, loads every title,
 * observes clicks and attaches the text watcher before any text is set. Title row taps travel from
 * TitleViewHolder through the shared MutableLiveData to openTitle. Article callbacks come back
 * through SearchArticlesAdapter.OnClickListener and either open an issue or rerun the search.
 */
package com.evdarix.mlks.module.kiosk.search

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import com.evdarix.lib.mlkc.context.RequestContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCTitle
import com.evdarix.lib.mlkc.model.api.search.response.SearchResult
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.core.ui.search.articles.SearchArticlesAdapter
import com.evdarix.mlks.core.ui.search.articles.SearchArticlesView
import com.evdarix.mlks.core.ui.search.manager.SearchManager
import com.evdarix.mlks.databinding.FragmentSearchBinding
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.module.base.KSModuleInterface
import com.evdarix.mlks.module.kiosk.KSTitlePagerFragment
import com.evdarix.mlks.utils.KSActionsUtils
import io.realm.RealmResults
import java.util.ArrayList
import kotlin.math.hypot

class SearchFragment : KSFragment(), KSModuleInterface, SearchArticlesAdapter.OnClickListener {
    lateinit var adapter: TitlesAdapter
    /** The articles found for the text typed here, under the titles. */
    var articlesView: SearchArticlesView? = null
    private var _binding: FragmentSearchBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, since _binding is cleared at the end of
     * onDestroyView.
     */
    private val binding get() = _binding!!
    /**
     * Managed Realm results sorted by position, kept so each keystroke filters against them.
     */
    private var titleResults: RealmResults<KCTitle>? = null

    /**
     * Recreated in every onViewCreated, so a new view never receives a title posted to an earlier
     * view's LiveData.
     */
    private lateinit var liveDataClickListener: MutableLiveData<KCTitle>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        _binding = FragmentSearchBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The articles view is torn down while the binding still exists, and the binding is
        // released afterwards.
        articlesView?.onDestroy()
        articlesView = null

        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // Gives the articles view the text currently in the field, which may have been restored
        // from SearchManager.
        articlesView?.onResume(binding.editText.text.toString())
    }

    override fun onPause() {
        super.onPause()

        val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(binding.editText.windowToken, 0)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mRootActivity?.apply {
            if (appConfiguration is KSConfiguration) {
                binding.searchConstraint.setBackgroundColor((appConfiguration as KSConfiguration).navigationTintColorComplement())
            }
        }

        // The reveal starts from the bottom-right corner because fromLeft is false.
        view.startCircularReveal(false)

        // This must run before setupRecyclerView, because the adapter is built with this LiveData.
        liveDataClickListener = MutableLiveData()
        // The adapter is created here, before loadTitles assigns its dataList, because the
        // lateinit field would throw if read first.
        setupRecyclerView()
        loadTitles()
        observeTitleClicks()
        setupSearch()
        mRootActivity?.let {
            SearchManager.getInstance().kcContext = it.kcContext
            articlesView = SearchArticlesView(it, this)
            (view as LinearLayout).addView(articlesView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2f))
            // The text watcher is already attached, so restoring the saved text also filters the
            // title list at once.
            binding.editText.setText(SearchManager.getInstance().searchText)
        }
        // The listener returns true only for the search action, so it consumes that key while
        // other editor actions keep their default handling.
        binding.editText.setOnEditorActionListener { textView, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_SEARCH).also { if (it) articlesView?.onClickSearch(textView.text.toString()) }
        }
    }

    /** Opens the article's issue at its page, the way the kiosk opens an issue. */
    override fun onClickArticle(result: SearchResult) {
        // If no stored issue matches the result's mid, or there is no activity, the tap is
        // ignored.
        val issue = Utils.getRealmInstance().where(KCIssue::class.java).equalTo("mid", result.issueMid).findFirst() ?: return
        KSActionsUtils.requestIssueContent(mRootActivity ?: return, issue, RequestContext().apply { readerTargetPage = result.page }, null)
    }

    override fun onClickArticleSuggestion(suggestion: String) {
        // Setting the text also refilters the titles through the watcher before the article search
        // runs.
        binding.editText.setText(suggestion)
        articlesView?.onClickSearch(suggestion)
    }

    override fun onSearchArticleNewSearch() {
        // Clearing the field gives an empty key, which matches every title with a non-null name.
        binding.editText.text.clear()
        binding.editText.requestFocus()
    }

    override fun onCloseKeyboard() {
        val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(binding.editText.windowToken, 0)
    }

    companion object {
        fun openTitle(fragment: SearchFragment, title: KCTitle?) {
            val titlePagerFragment = KSTitlePagerFragment.newInstance(
                title?.categories?.firstOrNull { it.titles.contains(title) },
                title
            )

            fragment.mRootActivity?.apply {
                // The top back-stack entry is popped at once before the title pager is pushed.
                supportFragmentManager.popBackStackImmediate()
                pushFragmentToBackStack(titlePagerFragment)
            }
        }
    }

    fun observeTitleClicks() {
        // The observer is bound to the view lifecycle, so taps are delivered only while this view
        // exists.
        liveDataClickListener.observe(viewLifecycleOwner) { title -> openTitle(this, title) }
    }

    fun loadTitles() {
        val realm = Utils.getRealmInstance()
        // Only the sorted results are kept; the list shown at first is an unmanaged copy of them.
        titleResults = realm.where(KCTitle::class.java).findAll()?.sort("position")

        titleResults?.let { titleResults ->
            adapter.dataList = realm.copyFromRealm(titleResults)
        }
    }

    fun setupRecyclerView() {
        binding.recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // Without an activity or configuration the color is 0, which TitleViewHolder treats as
        // keeping the layout's colors.
        val textColor = mRootActivity?.appConfiguration?.navigationTintColor(rootActivity) ?: 0
        adapter = TitlesAdapter(textColor, liveDataClickListener)
        binding.recyclerView.adapter = adapter
    }

    fun setupSearch() {
        binding.editText.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                var matchingTitles = titleResults?.let { titleResults ->
                    val searchKey: String = editable.toString()
                    val findTitles: MutableList<KCTitle> = mutableListOf()
                    titleResults.forEach { title ->
                        if (title.name?.contains(searchKey, true) == true) {
                            findTitles.add(title)
                        }
                    }
                    findTitles
                }

                // This only turns a null result, when titles were never loaded, into an empty
                // list.
                matchingTitles = if (!matchingTitles.isNullOrEmpty()) matchingTitles else ArrayList<KCTitle>()
                adapter.dataList = matchingTitles
                // Assigning dataList does not notify the adapter, so the full refresh is needed
                // here.
                adapter.notifyDataSetChanged()
            }
        })
    }
}

fun View.startCircularReveal(fromLeft: Boolean) {
    // wait for the next layout pass so the view's size is known before revealing it
    addOnLayoutChangeListener(object: View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // The listener removes itself on the first layout, so the reveal plays only once.
            v.removeOnLayoutChangeListener(this)

            val circularReveal = ViewAnimationUtils.createCircularReveal(
                v,
                if (fromLeft) v.left else v.right,
                v.bottom, 0f,
                hypot(right.toDouble(), bottom.toDouble()).toInt().toFloat()
            )

            circularReveal.interpolator = DecelerateInterpolator(2.toFloat())
            circularReveal.duration = 500
            circularReveal.start()
        }
    })
}
