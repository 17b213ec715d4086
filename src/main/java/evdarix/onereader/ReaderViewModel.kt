/*
 * Drives a page-by-page issue reader. It fetches a product, maps a target page number to an index
 * in its page list, and asks the assets repository for that page. In landscape double-page mode it
 * also asks for the neighbouring page. Two listener classes store the returned requests in shared
 * fields and post PageBitmapEmpty once every requested page has arrived; updateMergedBitmap
 * renders those pages and mergeBitmaps joins them side by side. When the product has articles,
 * they are fetched after it and drive the article index and count. productResult is lateinit, so
 * loadProduct must succeed before clampPageIndex, setTargetPage, goToPage or isLongPressEnabled
 * run.
 */
package evdarix.onereader

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.viewModelScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.evdarix.onereader.data.DisplayMode
import com.evdarix.onereader.data.article.IArticle
import com.evdarix.onereader.data.error.ReaderError
import com.evdarix.onereader.data.product.Box
import com.evdarix.onereader.data.product.Product
import com.evdarix.onereader.data.session.ReaderSession
import com.evdarix.onereader.repository.BaseListener
import com.evdarix.onereader.utils.runOnBGThread
import com.evdarix.onereader.utils.runOnUiThread
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.HashSet
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * The two runners default to the project's background and UI thread helpers; any function that
 * invokes its block, even directly, can be passed instead.
 */
class ReaderViewModel(
    val readerSession: ReaderSession,
    val displayMode: DisplayMode,
    private val backgroundRunner: (() -> Unit) -> Unit = ::runOnBGThread,
    private val foregroundRunner: (() -> Unit) -> Unit = ::runOnUiThread
) : ViewModel() {
    sealed class ProductState {
        class ProductLoaded(val product: Product) : ProductState()
        class ProductError(val error: ReaderError) : ProductState()
    }

    sealed class ArticlesState {
        object ArticlesLoading : ArticlesState()
        class ArticlesLoaded(val articles: List<IArticle>) : ArticlesState()
    }

    sealed class PageBitmapState {
        object PageBitmapLoading : PageBitmapState()
        object PageBitmapEmpty : PageBitmapState()
        /**
         * merged is true only when a neighbouring page was drawn beside the current one.
         */
        class PageBitmapReady(val bitmap: Bitmap, val merged: Boolean) : PageBitmapState()
    }

    val errorLiveData = MutableLiveData<ReaderError>()

    val productLiveData = MutableLiveData<ProductState>()
    val currentPageLiveData = MutableLiveData<Int>()
    val articleIndexLiveData = MutableLiveData<Int>()
    val articlesLiveData = MutableLiveData<ArticlesState>()

    private val pageBitmapLiveData = MutableLiveData<PageBitmapState>()
    val pageBitmaps: LiveData<PageBitmapState> = pageBitmapLiveData

    /**
     * Returns a view of errorLiveData, not of the page bitmaps; each get wraps it in a new
     * LiveData that skips an error equal to the previous one.
     */
    val distinctPageBitmaps: LiveData<ReaderError>
        get() = errorLiveData.distinctUntilChanged()

    var hasArticles = false
    /**
     * Holds the loaded articles without advertisements; the index published by
     * articleIndexLiveData points into this list.
     */
    var articles: List<IArticle> = emptyList()

    /**
     * -1 means no target chosen yet, so onProductLoaded falls back to the settings' target page
     * number; otherwise holds a page number, not a list index.
     */
    var targetPage = -1
        private set // setTargetPage(Int) below also loads the page

    /**
     * Starts at -1 so the first setCurrentPage call always passes its change check.
     */
    var lastPageNumber = -1
    val articleCountLiveData = MutableLiveData<Int>()
    var summaryState = BottomSheetBehavior.STATE_COLLAPSED

    var isEnabled = false

    private var pageReadJob: Job? = null
    private var issueReadReported = false
    /**
     * Reused across renders; updateMergedBitmap recycles the previous one before building the
     * next.
     */
    private var mergedBitmap: Bitmap? = null
    var doublePage = false
        private set

    private lateinit var productResult: Product

    var landscape = false
        private set
    /**
     * Filled by the page listeners and read by updateMergedBitmap; loadCurrentPageBitmaps clears
     * both before each new request so pages from an earlier request are not merged.
     */
    private var currentPageData: PageRequest? = null
    private var adjacentPageData: PageRequest? = null
    /**
     * Index into productResult.pages, not a page number.
     */
    var currentIndex = 0

    fun loadCurrentPageBitmaps() {
        // A configuration change can arrive before the product is loaded; nothing is requested
        // then.
        if (!::productResult.isInitialized) return
        val safeProduct = productResult

        // Also covers the -1 that setTargetPage stores when no page has the requested number.
        if (currentIndex < 0 || currentIndex >= safeProduct.pages.size) {
            return
        }

        // Shared between the background block and CurrentPageListener's callback; it tells the
        // listener whether to wait for the neighbour.
        val isDoublePage = AtomicBoolean(false)
        currentPageData = null
        adjacentPageData = null
        pageBitmapLiveData.postValue(PageBitmapState.PageBitmapLoading)

        backgroundRunner {
            if (doublePage) {
                val secondIndex = productResult.pages.size - 1
                // The cover (index 0) and the last page load alone; e.g. with 10 pages, index 3
                // pairs with index 4, while index 9 loads only itself.
                if (secondIndex > currentIndex && currentIndex > 0) {
                    isDoublePage.set(true)
                    val adjacentPage = productResult.pages.getOrNull(currentIndex + 1)
                    if (adjacentPage != null) {
                        readerSession.assetsRepository.loadPage(
                            adjacentPage.number,
                            AdjacentPageListener(this)
                        )
                    }
                }
            }

            val currentPageData = productResult.pages.getOrNull(currentIndex)
            if (currentPageData != null) {
                readerSession.assetsRepository.loadPage(
                    currentPageData.number,
                    CurrentPageListener(this, isDoublePage)
                )
            }
        }
    }

    fun requestArticles() {
        // Uses setValue, so this must be called on the main thread; only the repository call runs
        // on the background runner.
        articlesLiveData.value = ArticlesState.ArticlesLoading

        backgroundRunner {
            readerSession.productRepository.getAllArticles(this::onArticlesLoaded, this::onArticlesError)
        }
    }

    fun reportIssueRead() {
        // Reported at most once per view model, even though loadProduct runs again on each
        // orientation flip.
        if (issueReadReported.not()) {
            readerSession.readerListener?.onIssueRead()
            issueReadReported = true
        }
    }

    fun loadProduct() {
        reportIssueRead()
        readerSession.productRepository.getProduct(this::onProductLoaded, this::postProductError)
    }

    private fun onProductLoaded(product: Product) {
        productResult = product
        hasArticles = product.hasArticles
        productLiveData.postValue(ProductState.ProductLoaded(product))
        // Keeps a target set before a reload, such as after an orientation change, instead of
        // resetting to the settings page.
        if (targetPage == -1) {
            setTargetPage(readerSession.readerSettings.targetPageNumber)
        }

        setCurrentPage(targetPage)

        if (hasArticles) {
            requestArticles()
        }
    }

    private fun onArticlesLoaded(articles: List<IArticle>) {
        // Runs on the foreground runner because updateArticleIndex and updateArticleCount use
        // setValue, which needs the main thread.
        foregroundRunner {
            this.articles = articles.filter { !it.isAdvertisement }
            articlesLiveData.postValue(ArticlesState.ArticlesLoaded(articles))

            if (hasArticles) {
                updateArticleIndex(targetPage)
                updateArticleCount(targetPage)
            }
        }
    }

    /**
     * Any article failure becomes an empty loaded list, so the UI leaves the loading state; the
     * error itself is not forwarded.
     */
    private fun onArticlesError(readerError: ReaderError) {
        foregroundRunner {
            postEmptyArticles()
        }
    }

    private fun postEmptyArticles() {
        articlesLiveData.postValue(ArticlesState.ArticlesLoaded(listOf()))
    }

    fun postError(readerError: ReaderError) {
        errorLiveData.postValue(readerError)
    }

    private fun postProductError(readerError: ReaderError) {
        productLiveData.postValue(ProductState.ProductError(readerError))
    }

    fun isLongPressEnabled(): Boolean {
        // Long press follows the settings only for products with articles; reading the lateinit
        // productResult throws if the product has not loaded.
        return if (productResult.hasArticles) {
            readerSession.readerSettings.shouldEnableLongPressOnArticles
        } else {
            true
        }
    }

    /**
     * Maps a page or spread position to a list index. In double mode with 10 pages: 0 gives 0
     * (cover), 3 gives 5, and anything above 5 gives 10, which matches no page, so goToPage does
     * nothing. In single mode, 12 gives 9.
     */
    fun clampPageIndex(pageNumber: Int): Int {
        return if (doublePage) {
            if (pageNumber <= 0) {
                0
            } else if (pageNumber > productResult.pages.size / 2) {
                productResult.pages.size
            } else {
                (pageNumber * 2) - 1
            }
        } else {
            if (pageNumber <= 0) {
                0
            } else if (pageNumber > productResult.pages.size - 1) {
                productResult.pages.size - 1
            } else {
                pageNumber
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        pageReadJob?.cancel()
    }

    fun setCurrentPage(page: Int, fromUser: Boolean = false) {
        // Repeating the same page does nothing, so listeners see each page change once.
        if (page != lastPageNumber) {
            if (hasArticles) {
                // Article state and currentPageLiveData use targetPage, while the listener calls
                // use the page argument; goToPage sets both to the same number first.
                updateArticleIndex(targetPage)
                updateArticleCount(targetPage)
            }
            currentPageLiveData.value = targetPage
            readerSession.readerListener?.onIssuePageRead(page, fromUser)
            scheduleIssuePageRead(page, fromUser)
            lastPageNumber = page
        }
    }

    fun updateMergedBitmap() {
        // The previous merged bitmap is freed before rendering; a view still holding it can no
        // longer draw it.
        mergedBitmap?.recycle()

        val adjacentPageData = adjacentPageData
        val adjacent: Bitmap? = adjacentPageData?.run {
            readerSession.assetsRepository.renderPageBitmap(filename, pageIndex)
        }

        val current = currentPageData?.run {
            readerSession.assetsRepository.renderPageBitmap(filename, pageIndex)
        } ?: return

        mergeBitmaps(current, adjacent)
    }

    fun mergeBitmaps(current: Bitmap, adjacent: Bitmap?) {
        // The white fill shows wherever the shorter page does not reach. For example, 800×1200
        // beside 800×1100 gives a 1600×1200 bitmap with a 100 px white strip under the right page.
        val paint = Paint()
        paint.color = Color.WHITE

        if (adjacent != null) {
            mergedBitmap =
                Bitmap.createBitmap(
                    current.width + adjacent.width,
                    max(
                        current.height,
                        adjacent.height
                    ),
                    Bitmap.Config.ARGB_8888
                )

            val canvas = Canvas(mergedBitmap!!)
            canvas.drawRect(
                0f,
                0f,
                (current.width + adjacent.width).toFloat(),
                max(current.height, adjacent.height).toFloat(),
                paint
            )
            canvas.drawBitmap(current, 0f, 0f, null)
            // The neighbour starts at x = current.width, so current is always the left page.
            canvas.drawBitmap(adjacent, current.width.toFloat(), 0f, null)
        } else {
            mergedBitmap = Bitmap.createBitmap(
                current.width,
                current.height,
                Bitmap.Config.ARGB_8888
            )

            val canvas = Canvas(mergedBitmap!!)
            canvas.drawRect(
                0f,
                0f,
                current.width.toFloat(),
                current.height.toFloat(),
                paint
            )
            canvas.drawBitmap(current, 0f, 0f, paint)
        }

        // Both inputs are recycled here, so callers must not use the bitmaps they passed in.
        current.recycle()
        adjacent?.recycle()

        pageBitmapLiveData.postValue(PageBitmapState.PageBitmapReady(mergedBitmap!!, adjacent != null))
        // One second after the ready bitmap, PageBitmapEmpty is posted; the timer cancels itself
        // after firing.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                pageBitmapLiveData.postValue(PageBitmapState.PageBitmapEmpty)
                timer.cancel()
            }
        }, 1000)
    }

    private fun updateArticleCount(page: Int) {
        // A set, so an article spanning both pages of a spread counts once.
        val articlesSet = HashSet<IArticle>()
        articlesSet.addAll(getArticlesForPage(page))

        if (doublePage) {
            // Page 1 adds no partner page. Odd pages add the previous page, e.g. page 5 counts
            // pages 4 and 5. Even pages add the next page unless they are the highest page number.
            if (page == 1) {
            } else if (page % 2 == 1) {
                // current page is a right page, so we also have to check the left one
                articlesSet.addAll(getArticlesForPage(page - 1))
            } else if (page != productResult.pages.maxOfOrNull { it.number }) {
                // current page is a left page, check for the right one
                articlesSet.addAll(getArticlesForPage(page + 1))
            }
        }
        articleCountLiveData.value = articlesSet.size
    }

    private fun updateArticleIndex(page: Int) {
        // Picks the first article whose first or last page is at or after page, with null counting
        // as 0; e.g. with articles on pages 2–3 and 6–8, page 4 selects the one on 6–8.
        var article: IArticle? =
            articles.firstOrNull { (it.firstPage ?: 0) >= page || (it.lastPage ?: 0) >= page }
        var pageTmp = page
        // If no article reaches that far, the page is lowered step by step until one matches or
        // page 0 has been tried.
        while (article == null && pageTmp > 0) {
            pageTmp--
            article =
                articles.firstOrNull { (it.firstPage ?: 0) >= pageTmp || (it.lastPage ?: 0) >= pageTmp }
        }
        if (article != null) {
            val articleTabPosition = articles.indexOf(article)
            // Only a match updates articleIndexLiveData; otherwise the previous index stays.
            if (articleTabPosition >= 0) {
                articleIndexLiveData.value = articleTabPosition
            }
        }
    }

    fun getArticlesForPage(page: Int): List<IArticle> {
        val result = ArrayList<IArticle>()

        for (article in articles) {
            // Inclusive on both ends; a missing first or last page counts as 0.
            if ((article.firstPage ?: 0) <= page && (article.lastPage ?: 0) >= page) {
                result.add(article)
            }
        }

        return result
    }

    fun getArticleFirstPage(position: Int): Int {
        val article = articles.getOrNull(position)
        return article?.firstPage ?: 0
    }

    fun getSpreadIndex(): Int {
        // Inverse of the double-page branch of clampPageIndex: index 0 is spread 0, indices 1–2
        // are spread 1, and indices 3–4 are spread 2.
        return if (doublePage) {
            (currentIndex / 2) + (currentIndex % 2)
        } else {
            currentIndex
        }
    }

    fun onSummaryStateChanged(newState: Int) {
        // onMiniSummaryOpened fires only when leaving the collapsed state; going from expanded to
        // half-expanded does not fire it, and states such as dragging leave summaryState
        // unchanged.
        when (newState) {
            BottomSheetBehavior.STATE_EXPANDED,
            BottomSheetBehavior.STATE_HALF_EXPANDED
            -> {
                if (summaryState == BottomSheetBehavior.STATE_COLLAPSED)
                    readerSession.readerListener?.onMiniSummaryOpened()
                summaryState = newState
            }
            BottomSheetBehavior.STATE_COLLAPSED -> summaryState = newState
        }
    }

    fun setTargetPage(targetPageNumber: Int) {
        targetPage = targetPageNumber
        // indexOfFirst gives -1 when no page has that number, and loadCurrentPageBitmaps then
        // returns without loading.
        currentIndex = productResult.pages.indexOfFirst { it.number == targetPageNumber }
        loadCurrentPageBitmaps()
    }

    fun goToPage(targetPageIndex: Int, fromUser: Boolean = false) {
        // Negative requests are ignored; too-large ones are clamped.
        if (targetPageIndex < 0) return

        currentIndex = clampPageIndex(targetPageIndex)
        val newPage = productResult.pages.getOrNull(currentIndex)
        if (newPage != null) {
            val pageNumber = newPage.number
            setTargetPage(pageNumber)
            setCurrentPage(pageNumber, fromUser)
        }
    }

    private fun scheduleIssuePageRead(newPage: Int, fromUser: Boolean) {
        // Only the latest page gets the delayed report, because leaving a page before the delay
        // cancels its report. A null setting schedules nothing.
        pageReadJob?.cancel()
        val delay = readerSession.readerSettings.issuePageReadAfter
        if (delay != null) {
            pageReadJob = viewModelScope.launch {
                // kotlinx delay takes milliseconds, so issuePageReadAfter is read as milliseconds.
                delay(delay.toLong())
                readerSession.readerListener?.onIssuePageReadAfter(newPage, fromUser)
            }
        }
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        val landscapeBefore = landscape
        landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        doublePage = landscape && readerSession.readerSettings.enabledDoublePage

        // Only an actual orientation flip reloads the product; bitmaps are requested again either
        // way, using the new doublePage value.
        if (landscapeBefore != landscape) {
            loadProduct()
        }
        loadCurrentPageBitmaps()
    }

    private var pdfOnlyMessageShown = false

    /** The PDF-only notice shows once per view model. */
    fun isPdfOnlyMessageShown(): Boolean = pdfOnlyMessageShown

    fun setPdfOnlyMessageShown(shown: Boolean) {
        pdfOnlyMessageShown = shown
    }

    /** The toolbar's search action exists when the session has a search provider. */
    fun hasToolbarActions(): Boolean = readerSession.searchProvider != null

    fun onEnrichmentClicked(box: Box) {
        readerSession.readerListener?.onEnrichmentClicked(box)
    }

    private class CurrentPageListener(
        private val viewModel: ReaderViewModel,
        private val isDoublePage: AtomicBoolean
    ) : BaseListener<PageRequest> {

        override fun onSuccessListener(result: PageRequest) {
            viewModel.currentPageData = result

            // In double mode this posts only if the neighbour already arrived, so the post comes
            // once, from whichever listener finishes second.
            if (isDoublePage.get()) {
                if (viewModel.adjacentPageData != null) {
                    viewModel.pageBitmapLiveData.postValue(PageBitmapState.PageBitmapEmpty)
                }
            } else {
                viewModel.pageBitmapLiveData.postValue(PageBitmapState.PageBitmapEmpty)
            }
        }
    }

    private class AdjacentPageListener(private val viewModel: ReaderViewModel) :
        BaseListener<PageRequest> {

        override fun onSuccessListener(result: PageRequest) {
            viewModel.adjacentPageData = result

            // Mirror of CurrentPageListener: posts only when the current page's request is already
            // stored.
            if (viewModel.currentPageData != null) {
                viewModel.pageBitmapLiveData.postValue(PageBitmapState.PageBitmapEmpty)
            }
        }
    }
}
