/*
 * Tracks one load status, result filename and error for PDF pages, and holds per-page queues of
 * callback pairs waiting on them. Producers first record an outcome with markReady or markError,
 * then call notifyReady or onError for a page index, which drains that index's queue by running
 * each block's success or error function. All writes take the instance lock, while the is* checks
 * read status without it. clear resets everything to IDLE and drops queued blocks without calling
 * them.
 */
package evdarix.onereader

import com.evdarix.onereader.data.error.ReaderError
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Status, filename and error are shared by all page indices. pageIndex only selects a listener
 * queue, and the is* and isFileReady checks ignore it.
 */
class PDFPageLoader : PageCache {
    private var status: PDFPageLoaderState
            by ObservableDelegates.observable(
                PDFPageLoaderState.IDLE
            )
    private var filename: String?
            by ObservableDelegates.observable(
                null
            )
    private var readerError: ReaderError?
            by ObservableDelegates.observable(
                null
            )
    /**
     * Queues stay in the map once created, even after they are drained, until clear removes them.
     */
    private val listenerQueues: ConcurrentHashMap<Int, ConcurrentLinkedQueue<ListenerBlock>> =
        ConcurrentHashMap()

    companion object {
        internal fun invokeSuccess(
            pageIndex: Int,
            listenerBlockQueue: ConcurrentLinkedQueue<ListenerBlock>,
            filename: String
        ) {
            // Each entry is removed right after it runs, so a queued entry runs at most once even
            // if notifyReady is repeated. The index passed on is pageIndex - 1: a block queued for
            // page 3 receives 2.
            val iterator = listenerBlockQueue.iterator()
            while (iterator.hasNext()) {
                iterator.next().second.invoke(
                    filename, pageIndex - 1
                )
                iterator.remove()
            }
        }

        internal fun invokeError(
            listenerBlockQueue: ConcurrentLinkedQueue<ListenerBlock>,
            readerError: ReaderError
        ) {
            val iterator = listenerBlockQueue.iterator()
            while (iterator.hasNext()) {
                // Only the error function of each pair is called here; entries are removed as in
                // invokeSuccess.
                iterator.next().first.invoke(
                    readerError
                )
                iterator.remove()
            }
        }
    }

    override fun addListener(
        pageIndex: Int,
        listenerBlock: ListenerBlock
    ) {
        // The lock makes the check and the insertion one step, so two callers adding to a new page
        // index share one queue.
        synchronized(this) {
            if (!listenerQueues.containsKey(pageIndex)) {
                listenerQueues[pageIndex] = ConcurrentLinkedQueue()
            }
            listenerQueues[pageIndex]?.add(
                listenerBlock
            )
        }
    }

    override fun markReady(
        pageIndex: Int,
        filename: String
    ) {
        // This only records the result. Queued blocks run later, on notifyReady.
        synchronized(this) {
            this.filename = filename
            status = PDFPageLoaderState.READY
        }
    }

    override fun notifyReady(
        pageIndex: Int
    ) {
        synchronized(this) {
            if (listenerQueues.containsKey(pageIndex))
                // The filename given to the blocks is the single one stored by the last markReady,
                // whichever page index that call named.
                runIfAllNonNull2(
                    listenerQueues[pageIndex],
                    filename
                ) { queue, name ->
                    invokeSuccess(
                        pageIndex,
                        queue,
                        name
                    )
                }
        }
    }

    override fun markError(
        pageIndex: Int,
        readerError: ReaderError
    ) {
        synchronized(this) {
            this.readerError = readerError
            status = PDFPageLoaderState.ERROR
        }
    }

    override fun onError(
        pageIndex: Int
    ) {
        synchronized(this) {
            if (listenerQueues.containsKey(pageIndex))
                runIfAllNonNull2(
                    listenerQueues[pageIndex],
                    readerError
                ) { queue, error ->
                    invokeError(
                        queue,
                        error
                    )
                }
        }
    }

    override fun isReady(pageIndex: Int): Boolean {
        return status == PDFPageLoaderState.READY
    }

    override fun isIdle(pageIndex: Int): Boolean {
        return status == PDFPageLoaderState.IDLE
    }

    override fun isError(pageIndex: Int): Boolean {
        return status == PDFPageLoaderState.ERROR
    }

    override fun isFileReady(filename: String): Boolean {
        // Returns true while the status is IDLE, whatever filename is passed.
        return status == PDFPageLoaderState.IDLE
    }

    /**
     * startLoading sets STARTED without checking isFileReady.
     */
    override fun startLoading(pageIndex: Int) {
        synchronized(this) {
            status = PDFPageLoaderState.STARTED
        }
    }

    override fun clear() {
        synchronized(this) {
            // Blocks still queued are discarded here and never receive a success or an error.
            listenerQueues.clear()
            this.filename = null
            this.readerError = null
            status = PDFPageLoaderState.IDLE
        }
    }
}
