package evdarix.onereader

import com.evdarix.onereader.data.error.ReaderError

/**
 * Tracks the loading of page PDFs into the cache and the listeners waiting for them. A page goes
 * IDLE -> STARTED -> READY or ERROR; mark* records a state, notifyReady and onError answer and
 * drop the listeners queued for the page.
 */
interface PDFPageLoaderManager {
    fun addListener(pageIndex: Int, listenerBlock: ListenerBlock)
    fun isReady(pageIndex: Int): Boolean
    fun isError(pageIndex: Int): Boolean
    fun isIdle(pageIndex: Int): Boolean
    fun startLoading(pageIndex: Int)
    fun isFileReady(filename: String): Boolean
    fun markReady(pageIndex: Int, filename: String)
    fun notifyReady(pageIndex: Int)
    fun markError(pageIndex: Int, readerError: ReaderError)
    fun onError(pageIndex: Int)
    fun clear()
}

/** The page caches implement the loader manager's contract. */
typealias PageCache = PDFPageLoaderManager

enum class PDFPageLoaderState {
    IDLE,
    STARTED,
    READY,
    ERROR
}

/**
 * The two answers a page request waits for: the cached file with the 0-based page in it, or the
 * error. Read as a pair it gives the error first.
 */
class ListenerBlock(
    val onReady: (String, Int) -> Unit,
    val onError: (ReaderError) -> Unit,
) {
    val first: (ReaderError) -> Unit get() = onError
    val second: (String, Int) -> Unit get() = onReady

    fun successListener(): (String, Int) -> Unit = onReady
    fun errorListener(): (ReaderError) -> Unit = onError
}

/**
 * One PDF per page: each page is loaded and answered on its own, as in [PageCacheImpl].
 */
class PerPagePdfLoader(private val cache: PageCacheImpl = PageCacheImpl()) : PDFPageLoaderManager by cache
