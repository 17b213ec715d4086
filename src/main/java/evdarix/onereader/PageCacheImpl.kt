package evdarix.onereader

import com.evdarix.onereader.data.error.ReaderError
import com.evdarix.onereader.utils.AppLogger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

class PageCacheImpl : PageCache {

    /*
     * A map to track the states of PDF pages by their page numbers or IDs.
     *
     * - Key: Page number/ID (Int)
     * - Value: Current state of the page (PDFPageLoaderState)
     */
    private val states = ConcurrentHashMap<Int, PDFPageLoaderState>()

    /*
     * The most recent reader error encountered during page loading or rendering.
     *
     * Set to null when the cache is cleared.
     */
    private var readerError: ReaderError? by observable(null)

    /*
     * A map storing file names associated with each page number/ID.
     *
     * - Key: Page number (Int)
     * - Value: File path/name (String)
     *
     * Updated when new pages are loaded.
     */
    private val filenames: ConcurrentHashMap<Int, String> = ConcurrentHashMap()

    /*
     * A map storing listener queue for each page.
     * - Key: Page number (Int)
     * - Value: ConcurrentLinkedQueue of ListenerBlock for that page
     */
    private val listenerQueues: ConcurrentHashMap<Int, ConcurrentLinkedQueue<ListenerBlock>> = ConcurrentHashMap()

    /*
     * A map storing the page number parsed from the file name of each page.
     *
     * - Key: Page number/ID (Int)
     * - Value: Page number taken from the file name (Int)
     *
     * Updated when new pages are loaded.
     */
    private val pageNumbers: ConcurrentHashMap<Int, Int> = ConcurrentHashMap()

    /**
     * Marks the page with the given [pageNumber] as in "started" state,
     * indicating that loading has begun but is not yet complete.
     *
     * This method is synchronized to ensure thread safety during state updates.
     */
    override fun startLoading(pageNumber: Int) {
        synchronized(this) {
            states[pageNumber] = PDFPageLoaderState.STARTED
        }
    }

    /**
     * Converts a filename to a page number.
     * The numeric page number is the part after the last #.
     */
    fun parsePageNumber(value: String): Int {
        // With no "#" the whole string is parsed; for "doc.pdf#3" the result is 3.
        return value.split("#").last().toInt()
    }

    /**
     * Converts a filename to its non-numeric top-level page.
     */
    fun getBaseName(value: String): String {
        // With no "#" the whole string is returned; for "doc.pdf#3" the result is "doc.pdf".
        return value.split("#").first()
    }

    /*
     * Marks a specific page number with the error state
     * and stores the provided [readerError] as the current error.
     * This method is synchronized to ensure thread safety during state and listener updates.
     */
    override fun markError(reader: Int, readerError: ReaderError) {
        synchronized(this) {
            setReaderError(readerError)
            states[reader] = PDFPageLoaderState.ERROR
        }
    }

    /*
     * Adds a listener for the specified page, creating its queue if not already present.
     * This method is synchronized to ensure thread safety when modifying the listeners map.
     */
    override fun addListener(pageNumber: Int, listenerBlock: ListenerBlock) {
        synchronized(this) {
            // A queue is created only on first use, so other methods treat a missing key as having
            // no listeners.
            if (!listenerQueues.containsKey(pageNumber)) {
                listenerQueues[pageNumber] = ConcurrentLinkedQueue()
            }
            listenerQueues[pageNumber]?.add(listenerBlock)
        }
    }

    @JvmName("storeReaderError") // the delegated readerError property has its own setReaderError
    private fun setReaderError(readerError: ReaderError?) {
        this.readerError = readerError
    }

    override fun isFileReady(filename: String): Boolean {
        // Files match by base name, so "a#1" and "a#2" count as the same file.
        return filenames.isNotEmpty() && filenames.values.isNotEmpty() &&
                filenames.values.any { getBaseName(it) == getBaseName(filename) }
    }

    /*
     * Notifies the listeners waiting on the given page number that its file is ready,
     * then logs the cached page numbers grouped by base file name.
     * Synchronized to be thread-safe.
     */
    override fun notifyReady(pageNumber: Int) {
        synchronized(this) {
            if (listenerQueues.containsKey(pageNumber)) {
                // Notify the pending listeners with the ready file
                val listenerBlockQueue = listenerQueues[pageNumber]
                val filename = filenames[pageNumber]
                val readyPageNumber = pageNumbers[pageNumber]
                // Listeners stay queued until markReady has stored both the filename and the
                // parsed number for this page.
                if (listenerBlockQueue != null && filename != null && readyPageNumber != null) {
                    notifyReady(
                        listenerBlockQueue = listenerBlockQueue,
                        filename = filename,
                        pageNumber = readyPageNumber,
                    )
                }
                // Logs page keys grouped by base name, e.g. {1: "a#1", 2: "a#2"} logs "a: [1, 2]".
                filenames.toList().groupBy { (_, value) -> getBaseName(value) }
                    .mapValues { (_, pairs) -> pairs.map { (k, _) -> k } }
                    .forEach { (key, value) ->
                        AppLogger.d(TAG, key + ": [" + value.joinToString(", ") + "]")
                    }
            }
        }
    }

    private fun notifyError(
        listenerBlockQueue: ConcurrentLinkedQueue<ListenerBlock>,
        readerError: ReaderError
    ) {
        val queueIterator: MutableIterator<ListenerBlock> = listenerBlockQueue.iterator()
        while (queueIterator.hasNext()) {
            queueIterator.next().onError(readerError)
            // Listeners are removed one by one as they are called, so each error is delivered to a
            // listener once.
            queueIterator.remove()
        }
    }

    private fun notifyReady(
        listenerBlockQueue: ConcurrentLinkedQueue<ListenerBlock>,
        filename: String,
        pageNumber: Int
    ) {
        val queueIterator: MutableIterator<ListenerBlock> = listenerBlockQueue.iterator()
        // Any stored filename with the same base name can be chosen, possibly from another page,
        // and map iteration order decides which; the given filename is used only when none
        // matches.
        val fullPathFilename = filenames.values.firstOrNull { getBaseName(it) == getBaseName(filename) } ?: filename
        while (queueIterator.hasNext()) {
            // The parsed number is passed one lower, so a page stored from "doc.pdf#3" reaches
            // listeners as 2.
            queueIterator.next().onReady(fullPathFilename, pageNumber - 1)
            // Each listener is removed after its call, so a later notification for the page does
            // not call it again.
            queueIterator.remove()
        }
    }

    /*
     * Synchronized method that is called when an error occurs for a specific [page].
     * Notifies all corresponding listeners with the current [readerError].
     * Syncs to prevent concurrent modification from other threads.
     */
    override fun onError(page: Int) {
        synchronized(this) {
            if (listenerQueues.containsKey(page)) {
                // Notify
                notifyError(
                    listenerBlockQueue = listenerQueues[page] ?: return@synchronized,
                    readerError = readerError ?: return@synchronized
                )
            }
        }
    }

    /*
     * Marks the page with the given [pageNumber] as ready,
     * storing its file name and the page number parsed from it.
     *
     * Synchronized to be thread-safe.
     */
    override fun markReady(pageNumber: Int, filename: String) {
        synchronized(this) {
            // Parsing comes before any write, so a filename whose last "#" part is not an integer
            // throws NumberFormatException and leaves this page's entries unchanged.
            pageNumbers[pageNumber] = parsePageNumber(filename)
            filenames[pageNumber] = filename
            states[pageNumber] = PDFPageLoaderState.READY
        }
    }

    override fun isError(pageNumber: Int): Boolean {
        return this.states.containsKey(pageNumber) && this.states[pageNumber] == PDFPageLoaderState.ERROR
    }

    override fun isIdle(pageNumber: Int): Boolean {
        // A page with no recorded state counts as idle.
        return !this.states.containsKey(pageNumber) || this.states[pageNumber] == PDFPageLoaderState.IDLE
    }

    override fun isReady(pageNumber: Int): Boolean {
        return this.states.containsKey(pageNumber) && this.states[pageNumber] == PDFPageLoaderState.READY
    }

    override fun clear() {
        synchronized(this) {
            listenerQueues.clear()
            filenames.clear()
            states.clear()
            setReaderError(null)
        }
    }

    companion object {
        private val TAG = PageCacheImpl::class.java.simpleName
    }
}
