package evdarix.onereader

import com.evdarix.onereader.data.error.ReaderError
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Thread-safe, stateful loader of a single PDF page that notifies its [ListenerBlock]s once the page
 * is ready or has failed.
 *
 * @param page the page index handled by this loader.
 */
data class PDFSinglePageLoader(val page: Int) {
  /**
   * Every page starts IDLE. Only `startLoading`, `markReady` and `markError` move it on.
   */
  var status by ObservableDelegates.create(PDFPageLoaderState.IDLE)
  var filename: String? by ObservableDelegates.create(null)
  var readerError: ReaderError? by ObservableDelegates.create(null)
  /**
   * A `ConcurrentLinkedQueue` lets blocks be added while a notify loop is removing others, without
   * a `ConcurrentModificationException`.
   */
  private val listeners = ConcurrentLinkedQueue<ListenerBlock>()

  /**
   * Check if the current page loading is in idle state.
   *
   * @return true if it's idle, false otherwise.
   */
  val isIdle: Boolean
    get() = status == PDFPageLoaderState.IDLE

  /**
   * Check if the current page loading is in error state.
   *
   * @return true if it's in error state, false otherwise.
   */
  val error: Boolean
    get() = status == PDFPageLoaderState.ERROR

  /**
   * Check if the current page loading is in ready state.
   *
   * @return true if it's in ready state, false otherwise.
   */
  val ready: Boolean
    get() = status == PDFPageLoaderState.READY

  /**
   * Sets the filename of a downloaded PDF and marks the page as ready.
   *
   * @param filename A path to the downloaded PDF file.
   */
  fun markReady(filename: String) {
    // The filename is set before the status, so anything reading READY also finds the path.
    this.filename = filename
    status = PDFPageLoaderState.READY
  }

  /**
   * Sets the error that has occurred in case of failed PDF download.
   *
   * @param readerError Error that has occurred.
   */
  fun markError(readerError: ReaderError) {
    // The error is set before the status, so anything reading ERROR also finds the error.
    this.readerError = readerError
    status = PDFPageLoaderState.ERROR
  }

  /**
   * Marks the page as being loaded.
   */
  fun startLoading() {
    status = PDFPageLoaderState.STARTED
  }

  /**
   * Add [ListenerBlock] which is to be notified when the [ready] or [error] state occurs.
   *
   * @param listenerBlock [ListenerBlock] object that stores the success and error functions,
   * which are invoked when a [filename] or an [error] occurs.
   *
   * @return `true` (as specified by [add][MutableCollection.add]).
   *
   * @see [MutableCollection.add]
   */
  fun addListener(listenerBlock: ListenerBlock): Boolean =
    synchronized(this) {
      listeners.add(listenerBlock)
    }

  /**
   * Invokes the success function of each [ListenerBlock] with the filename and removes every
   * notified block from [listeners], so that it is notified only once.
   */
  fun notifyReadyListeners() {
    // With no filename this is a no-op, and the listeners stay queued.
    filename?.let {
      val iterator = listeners.iterator()
      while (iterator.hasNext()) {
        // The second argument is always 0, not `page`.
        iterator.next().successListener()(it, 0)
        // A block is removed only after its callback returns. One that throws stays queued, and
        // later blocks are not called.
        iterator.remove()
      }
    }
  }

  /**
   * Invokes the error function of each [ListenerBlock] with the [readerError] and removes every
   * notified block from [listeners], so that it is notified only once.
   */
  fun notifyErrorListeners() {
    readerError?.let {
      val iterator = listeners.iterator()
      while (iterator.hasNext()) {
        iterator.next().errorListener()(it)
        iterator.remove()
      }
    }
  }
}
