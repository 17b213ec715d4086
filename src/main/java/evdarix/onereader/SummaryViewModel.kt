/*
 * Holds the state for an article summary screen. It loads the product and its articles through the
 * session's product repository, derives a list of rubric filters, and runs text searches,
 * publishing each outcome as LiveData for the UI. loadArticles must succeed before
 * setSelectedRubric or toggleBookmark is called, because both read allArticles, which is only
 * assigned in the repository's success callback. Search moves through states: beginSearch stores
 * the query, and performSearch reads it back and moves to requested, result or error. The create
 * methods turn articles and placeholders into list items, each stamped with the display mode
 * resolved once at construction.
 */
package evdarix.onereader

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evdarix.onereader.data.DisplayMode
import com.evdarix.onereader.data.SharedPrefKeys
import com.evdarix.onereader.data.article.ArticleImage
import com.evdarix.onereader.data.article.ArticleImageType
import com.evdarix.onereader.data.article.IArticle
import com.evdarix.onereader.data.error.ReaderError
import com.evdarix.onereader.data.product.Product
import com.evdarix.onereader.data.session.ReaderSession
import com.evdarix.onereader.feature.search.SearchProvider
import com.evdarix.onereader.feature.search.model.SearchResponseItem
import com.evdarix.onereader.repository.BaseListener
import java.net.UnknownHostException

class SummaryViewModel(
    private val readerSession: ReaderSession,
    private val assetsRepository: AssetsRepository,
    private val searchProvider: SearchProvider?,
    sharedPreferences: SharedPreferences,
    private val isSummaryOpenedMode: Boolean,
    private val noFilterRubricTitle: String
) : ViewModel() {

    /**
     * Cleared is set when articles fail to load, Ready when the product loads, and RubricsLoaded
     * carries the filter titles with the no-filter title first.
     */
    sealed class RubricState {
        object Cleared : RubricState()
        object Ready : RubricState()
        class RubricsLoaded(val rubrics: ArrayList<String>) : RubricState()
    }

    sealed class ProductState {
        class Loaded(val product: Product) : ProductState()
        class Error(val error: ReaderError) : ProductState()
    }

    /**
     * Every state carries the query text, so performSearch can read the query back from whichever
     * state is current, for example to retry after SearchError.
     */
    sealed class SearchState(open val text: String) {

        data class SearchStarted(override val text: String) : SearchState(text)

        data class SearchRequested(override val text: String) : SearchState(text)

        data class SearchErrorLength(override val text: String) : SearchState(text)

        data class SearchNoResult(override val text: String) : SearchState(text)

        data class SearchError(override val text: String) : SearchState(text)

        data class SearchErrorInternet(override val text: String) : SearchState(text)

        data class SearchResult(
            override val text: String,
            val results: List<SearchResponseItem>
        ) : SearchState(text)

    }

    private val rubricsState = MutableLiveData<RubricState?>()
    private val productState = MutableLiveData<ProductState?>()
    private val articlesState = MutableLiveData<List<IArticle>>()
    /**
     * Null means no search is active, and performSearch then does nothing.
     */
    private val mSearchState = MutableLiveData<SearchState?>(null)
    val searchState: LiveData<SearchState?> = mSearchState

    private lateinit var allArticles: List<IArticle>
    /**
     * Index 0 is always noFilterRubricTitle, so selectedRubricIndex 0 means no filtering.
     */
    private var rubricList: ArrayList<String>? = null
    private var selectedRubricIndex = 0
    private var summaryIsLoggedBefore = false
    private var product: Product? = null

    val displayMode : DisplayMode

    init {
        val displayModeString = sharedPreferences.getString(
            SharedPrefKeys.DISPLAY_CONFIG.key,
            DisplayMode.defaultFrom(readerSession.readerSettings).toString()
        )
        // The stored display mode only applies in summary-opened mode
        displayMode = if (displayModeString != null) {
            // valueOf throws if the stored string is not exactly the name of a DisplayMode
            // constant.
            if (isSummaryOpenedMode) DisplayMode.valueOf(displayModeString) else DisplayMode.AUTO
        } else {
            DisplayMode.AUTO
        }

        if (!summaryIsLoggedBefore) {
            // init runs once per ViewModel instance, so the summary-opened event is reported once
            // for each instance.
            readerSession.readerListener?.onSummaryOpened(isSummaryOpenedMode)
            summaryIsLoggedBefore = true
        }
    }

    fun getRubricsState() = rubricsState
    fun getProductState() = productState
    fun getArticlesState() = articlesState

    /**
     * Maps each hit to the repository's article by its mid and drops any the repository does not
     * return. Returns null unless the current state is SearchResult.
     */
    fun getSearchResults(): List<IArticle>? {
        return (mSearchState.value as? SearchState.SearchResult)?.results?.map {

            readerSession.productRepository.getArticle(it.article.mid)

        }?.filterNotNull()
    }


    /**
     * The index points into rubricList. An index past its end makes filterArticlesByRubric throw.
     */
    fun setSelectedRubric(index: Int) {
        selectedRubricIndex = index
        filterArticlesByRubric()
    }

    fun loadArticles() {

        // On failure, rubrics are Cleared and an empty list is published, and allArticles stays
        // unassigned.
        readerSession.productRepository.getAllArticles(
            {
                // Advertisements are excluded from both the article list and the rubric titles.
                allArticles = it.filter { !it.isAdvertisement }
                val rubrics = ArrayList<String>().apply {
                    add(noFilterRubricTitle)
                    addAll(
                        it.filter { !it.isAdvertisement }.mapNotNull {
                            // Titles are trimmed and uppercased before distinct(), so " Sport" and
                            // "SPORT " become a single "SPORT" entry after the no-filter title.
                            it.rubric?.trim()?.uppercase()
                        }.distinct()
                    )

                }
                rubricsState.value = RubricState.RubricsLoaded(rubrics)
                rubricList = rubrics
                // Reapplies the current selectedRubricIndex, so a reload keeps the previous
                // selection index.
                filterArticlesByRubric()
            },
            { rubricsState.value = RubricState.Cleared; articlesState.value = mutableListOf() }
        )
    }

    fun loadProduct() {
        readerSession.productRepository.getProduct(
            { product = it; productState.value = ProductState.Loaded(it); rubricsState.value = RubricState.Ready },
            { productState.value = ProductState.Error(it) }
        )
    }

    fun clearSearch() {
        // postValue applies the change later on the main thread, not immediately.
        mSearchState.postValue(null)
    }

    fun beginSearch(text: String){
        mSearchState.postValue(SearchState.SearchStarted(text))
    }
    fun performSearch() {
        if(searchProvider == null){
            return
        }
        // Returns when no search is active. Otherwise the query comes from whatever state is
        // current.
        val searchValue = mSearchState.value?.text ?: run { return }

        // Queries shorter than three characters are rejected without a request
        if(searchValue.length < 3){
            mSearchState.postValue(SearchState.SearchErrorLength(searchValue))
            return
        }

        mSearchState.postValue(SearchState.SearchRequested(searchValue))

        // The callback's results are published with postValue, so the update can be made from any
        // thread.
        searchProvider.search(searchValue) { result ->
            result.onSuccess { response ->
                val items = response?.items ?: listOf()

                // A null response is treated like an empty item list and becomes SearchNoResult.
                if (items.isEmpty()) {
                    mSearchState.postValue(SearchState.SearchNoResult(searchValue))
                } else {
                    mSearchState.postValue(SearchState.SearchResult(searchValue, items))

                }

            }.onFailure { throwable ->

                if (throwable is UnknownHostException) {
                    // A host-resolution failure is reported as a connection error, and every other
                    // failure becomes a generic SearchError.
                    mSearchState.postValue(SearchState.SearchErrorInternet(searchValue))
                } else {
                    mSearchState.postValue(SearchState.SearchError(searchValue))

                }
            }
        }
    }

    fun createArticlePlaceholders(isGrid: Boolean): List<ListItem> {
        val size = 30
        // The range 0..size includes both ends, so 31 placeholders are returned.
        return (0..size).map { _ ->
            ArticlePlaceholderItem(isGrid).apply {
                this.displayMode = this@SummaryViewModel.displayMode
            }
        }
    }

    fun createSmallPlaceholders(isGrid: Boolean): List<ListItem> {
        val size = 30
        // This range is also inclusive and yields 31 placeholders.
        return (0..size).map { _ ->
            SmallPlaceholderItem(isGrid).apply {
                this.displayMode = this@SummaryViewModel.displayMode
            }
        }
    }

    fun createRubricItem(rubric: String) : RubricItem{
        return  RubricItem(rubric).apply {
            this@apply.displayMode = this@SummaryViewModel.displayMode
        }
    }

    fun createArticleItem(article: IArticle) : ArticleItem {

        val viewAdapterItemType =
            if(article.isBigImage){
                ArticlesAdapter.ItemType.ARTICLE_BIG_IMAGE
            } else {
                ArticlesAdapter.ItemType.ARTICLE
            }

        // The big summary image is only used for big-image articles
        var image = (article.images as Map<*, *>)[ArticleImageType.SUMMARY_BIG] as ArticleImage?
        if (image == null || article.isBigImage.not()) {
            image = (article.images as Map<*, *>)[ArticleImageType.SUMMARY_SMALL] as ArticleImage?
        }
        // Fallback order example: a small-image article whose images are only SUMMARY_BIG and
        // DEFAULT ends up with DEFAULT.
        if (image == null) {
            image = (article.images as Map<*, *>)[ArticleImageType.DEFAULT] as ArticleImage?
        }

        return ArticleItem(
            viewAdapterItemType,
            article.title,
            article.preview,
            article.rubric,
            article.readingTime,
            article.isBookmarked,
            readerSession.readerSettings.isFaceCropEnabled,
            { },
            onItemBound = if (image != null) {{ context, downloadListener ->
                assetsRepository.loadArticleImage(image, context, downloadListener)
            }} else null
        ).apply {
            this.displayMode = this@SummaryViewModel.displayMode
        }

    }

    private fun filterArticlesByRubric() {
        // With a specific rubric selected, both sides are trimmed and uppercased before comparing.
        // An article with a null rubric never matches.
        val filtered =
            if (selectedRubricIndex == 0) allArticles
            else allArticles.filter {
                it.rubric?.trim()?.uppercase() == rubricList?.get(selectedRubricIndex)?.trim()?.uppercase()
            }
        // Copies the list into a new ArrayList, so observers receive a new list object on each
        // call.
        articlesState.value = ArrayList(filtered)
    }

    fun createSearchCounterItem(anInt: Int): ResultsHeader {
        return ResultsHeader(
            ArticlesAdapter.ItemType.SEARCH_RESULT_COUNTER,
            anInt
        )
    }

    fun createHighlightArticleItem(
        article : IArticle,
        title : String?,
        highlights : List<String>,
        ): ArticleItem{
        // Item type and image are chosen exactly as in createArticleItem.
        val viewAdapterItemType =
            if(article.isBigImage){
                ArticlesAdapter.ItemType.ARTICLE_BIG_IMAGE
            } else {
                ArticlesAdapter.ItemType.ARTICLE
            }

        var image = (article.images as Map<*, *>)[ArticleImageType.SUMMARY_BIG] as ArticleImage?
        if (image == null || article.isBigImage.not()) {
            image = (article.images as Map<*, *>)[ArticleImageType.SUMMARY_SMALL] as ArticleImage?
        }
        if (image == null) {
            image = (article.images as Map<*, *>)[ArticleImageType.DEFAULT] as ArticleImage?
        }

        return ArticleItem(
            viewAdapterItemType,
            if(title.isNullOrEmpty()) article.title else title,
            if(highlights.isNotEmpty()) highlights.first() else article.preview,
            article.rubric,
            article.readingTime,
            article.isBookmarked,
            readerSession.readerSettings.isFaceCropEnabled,
            { },
            onItemBound = if (image != null) {{ context, downloadListener ->
                assetsRepository.loadArticleImage(image, context, downloadListener)
            }} else null
        ).apply {
            this.displayMode = this@SummaryViewModel.displayMode
        }
    }

    /**
     * The bookmark change goes through the session's reader listener. Local state changes only in
     * the success callback.
     */
    fun toggleBookmark(article: IArticle) {
        readerSession.readerListener?.onArticleBookMarkClicked(
            article,
            false,
            object : BaseListener<Boolean> {
                override fun onSuccessListener(flag: Boolean) {
                    super.onSuccessListener(flag)
                    // Looks up the article by equality in allArticles, sets its flag, then
                    // refilters so observers get a fresh list.
                    allArticles.find { it == article }?.isBookmarked = flag
                    filterArticlesByRubric()
                }
            })
    }

}
