/*
 * Loads the assets a reader page needs: PDF pages, thumbnails, low-resolution images, article
 * images and boxes, and renders a cached PDF page into a bitmap. PDF requests register callbacks
 * with the shared PDFPageLoaderManager, and the first request for an idle page either finds the
 * file in the lazily created file cache or downloads it through the repository. The download
 * stream is written with fileCache.storePdf, and PdfPageLoadListener then records the outcome with
 * the manager so that every waiting callback is notified. Image requests report to a
 * UiCancellableTask instead of the manager.
 */
package evdarix.onereader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.util.Size
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.evdarix.onereader.data.article.ArticleImage
import com.evdarix.onereader.data.error.ReaderError
import com.evdarix.onereader.data.product.Box
import com.evdarix.onereader.data.session.ReaderSettings
import com.evdarix.onereader.repository.BaseListener
import com.evdarix.onereader.repository.ProductRepository
import com.evdarix.onereader.utils.AppLogger
import java.io.File
import java.io.InputStream
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

class PdfResourceLoader(
    context: Context,
    private val readerSettings: ReaderSettings,
    private val productRepository: ProductRepository,
    private val pdfPageLoaderManager: PDFPageLoaderManager,
) : AssetsRepository {

    /**
     * Receives the result of storing a downloaded PDF and records it with the manager for one page
     * index, so that every callback queued by requestPage for that page is notified.
     */
    class PdfPageLoadListener(
        private val loader: PdfResourceLoader,
        private val pageIndex: Int,
    ) : BaseListener<File> {
        override fun onFailure(readerError: ReaderError) {
            loader.pdfPageLoaderManager.let { pageLoaderManager ->
                pageLoaderManager.markError(pageIndex, readerError)
                pageLoaderManager.onError(pageIndex)
            }
        }

        override fun onSuccessListener(result: File) {
            loader.pdfPageLoaderManager.let { pageLoaderManager ->
                pageLoaderManager.markReady(pageIndex, result.absolutePath)
                pageLoaderManager.notifyReady(pageIndex)
            }
        }
    }

    companion object {
        val TAG: String = PdfResourceLoader::class.java.simpleName

        private fun createFileCache(context: Context) =
            PageFileCache(context.applicationContext)
    }

    /**
     * The cache is built only on first access and from the application context, so the loader does
     * not keep the caller's context alive.
     */
    private val lazyFileCache: Lazy<FileCache> = lazy {
        createFileCache(context)
    }

    private val fileCache get() = lazyFileCache.value

    private fun onLdUriResolved(
        context: Context,
        size: Size?,
        uiCancellableTask: UiCancellableTask,
        ldUri: Uri,
    ) {
        fileCache.loadImage(
            context,
            ldUri,
            size,
            uiCancellableTask,
        )
    }

    private fun onLdUriFailed(uiCancellableTask: UiCancellableTask, readerError: ReaderError) {
        uiCancellableTask.onFailure(readerError)
    }

    private fun forwardSuccess(
        listener: BaseListener<PageRequest>,
        pdfFilename: String,
        pageIndex: Int,
    ) {
        listener.onSuccessListener(PageRequest(pdfFilename, pageIndex))
    }

    private fun forwardFailure(listener: BaseListener<PageRequest>, readerError: ReaderError) {
        listener.onFailure(readerError)
    }

    private fun onThumbnailUriResolved(
        context: Context,
        size: Size?,
        uiCancellableTask: UiCancellableTask,
        thumbnailUri: Uri,
    ) {
        fileCache.loadImage(
            context,
            thumbnailUri,
            size,
            uiCancellableTask,
        )
    }

    private fun onThumbnailUriFailed(uiCancellableTask: UiCancellableTask, readerError: ReaderError) {
        uiCancellableTask.onFailure(readerError)
    }

    private fun onPdfStreamResolved(
        pdfFilename: String,
        pageIndex: Int,
        pdfInputStream: InputStream,
    ) {
        fileCache.storePdf(
            pdfInputStream,
            pdfFilename,
            PdfPageLoadListener(this, pageIndex),
        )
    }

    /**
     * Same effect as PdfPageLoadListener.onFailure; used when the repository fails before any
     * stream reaches the file cache.
     */
    private fun onPageError(loader: PdfResourceLoader, pageIndex: Int, readerError: ReaderError) {
        loader.pdfPageLoaderManager.let { pageLoaderManager ->
            pageLoaderManager.markError(pageIndex, readerError)
            pageLoaderManager.onError(pageIndex)
        }
    }

    private fun requestPage(
        pageIndex: Int,
        onSuccessListener: (String, Int) -> Unit,
        onErrorListener: (ReaderError) -> Unit,
    ) {
        // Only the last path segment is kept as the cache file name, so "issue/pages/p3.pdf"
        // becomes "p3.pdf".
        val pdfFilename: String = productRepository.getResourcePDFFileName(pageIndex).split("/").last()

        // The listener is queued before the state checks, so a page already ready or failed
        // notifies the new caller straight away. A page that is still loading only queues it, and
        // it is notified later by PdfPageLoadListener. Holding the manager's lock makes the idle
        // check and startLoading one step, so two concurrent calls cannot both start a download
        // for the same page.
        synchronized(pdfPageLoaderManager) {
            pdfPageLoaderManager.addListener(
                pageIndex,
                ListenerBlock(
                    onSuccessListener,
                    onErrorListener
                )
            )

            if (pdfPageLoaderManager.isReady(pageIndex)) {
                pdfPageLoaderManager.notifyReady(pageIndex)
            }

            if (pdfPageLoaderManager.isError(pageIndex)) {
                pdfPageLoaderManager.onError(pageIndex)
            }

            // Idle means no earlier request has started work on this page, so only this branch
            // begins a load.
            if (pdfPageLoaderManager.isIdle(pageIndex)) {
                synchronized(pdfPageLoaderManager) {
                    pdfPageLoaderManager.startLoading(pageIndex)

                    val currentFile = fileCache.getFile(pdfFilename)

                    // When the manager reports the cached file as ready, the page is fulfilled
                    // from disk and the remote fetch below is skipped.
                    if (pdfPageLoaderManager.isFileReady(currentFile.absolutePath)) {
                        markPageRequestFulfilled(pageIndex, currentFile)
                        return@synchronized
                    }

                    fetchRemotePdfAsset(pdfFilename, pageIndex)
                }
            }
        }
    }

    private fun markPageRequestFulfilled(pageIndex: Int, file: File) {
        pdfPageLoaderManager.markReady(pageIndex, file.absolutePath)
        pdfPageLoaderManager.notifyReady(pageIndex)
    }

    /**
     * The repository's second callback argument is ignored; the stream is handed to the file cache
     * under the trimmed file name.
     */
    private fun fetchRemotePdfAsset(pdfFilename: String, pageIndex: Int) {
        productRepository.getResourcePDF(
            pageNumber = pageIndex,
            onSuccessListener = { pdfInputStream, _ ->

                onPdfStreamResolved(
                    pdfFilename = pdfFilename,
                    pageIndex = pageIndex,
                    pdfInputStream = pdfInputStream,
                )
            },
            onErrorListener = { readerError ->
                onPageError(
                    loader = this,
                    pageIndex = pageIndex,
                    readerError = readerError,
                )
            },
        )
    }

    override fun getBoxes(
        pageIndex: Int,
        onSuccessListener: (List<Box?>, Int) -> Unit,
        onErrorListener: (ReaderError) -> Unit,
    ) {
        productRepository.getBoxes(pageIndex, onSuccessListener, onErrorListener)
    }

    override fun isDebugBoxesEnabled(): Boolean {
        return readerSettings.debugBoxes
    }

    override fun loadArticleImage(
        articleImage: ArticleImage,
        context: Context,
        uiCancellableTask: UiCancellableTask,
    ) {
        // An existing local file wins and the server is never contacted; a localPath that points
        // to a missing file falls through to the server path.
        articleImage.localPath?.let {
            if (File(it).exists()) {
                uiCancellableTask.onSuccessListener(it)
                return
            }
        }
        when {
            // DiskCacheStrategy.DATA keeps the original downloaded bytes in Glide's disk cache,
            // and submit() runs the request without a view target, so the result reaches the task
            // only through ArticleImageListener.
            articleImage.serverPath != null -> Glide.with(context)
                .load(articleImage.serverPath)
                .priority(Priority.HIGH)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .listener(ArticleImageListener(uiCancellableTask, articleImage))
                .submit()
            else -> uiCancellableTask.onFailure(ReaderError.IssueError.ArticleImageRenderError("localPath and serverPath are null"))
        }
    }

    override fun loadThumbnail(context: Context, pageIndex: Int, size: Size?, uiCancellableTask: UiCancellableTask) {
        productRepository.getResourceThumbnailUri(
            pageIndex,
            { onThumbnailUriResolved(context, size, uiCancellableTask, it) },
            { onThumbnailUriFailed(uiCancellableTask, it) }
        )
    }

    override fun loadLdImage(context: Context, pageIndex: Int, size: Size?, uiCancellableTask: UiCancellableTask) {
        productRepository.getResourceLDUri(
            pageIndex,
            { onLdUriResolved(context, size, uiCancellableTask, it) },
            { onLdUriFailed(uiCancellableTask, it) }
        )
    }

    /**
     * The page callbacks are adapted to the caller's BaseListener, so success arrives as a
     * PageRequest built from the file name and page number.
     */
    override fun loadPage(pageIndex: Int, listener: BaseListener<PageRequest>) {
        requestPage(
            pageIndex = pageIndex,
            onSuccessListener = { filename, page -> forwardSuccess(listener, filename, page) },
            onErrorListener = { forwardFailure(listener, it) }
        )
    }

    /**
     * Each step is wrapped separately, so a failure while closing the cache still lets the manager
     * be cleared. Reading fileCache here creates the cache if it was never used.
     */
    override fun release() {
        runCatching {
            fileCache.close()
        }.onFailure {
            AppLogger.i(TAG, "File cache could not be closed", it)
        }
        runCatching {
            pdfPageLoaderManager.clear()
        }.onFailure {
            AppLogger.i(TAG, "Pdf page loader could not be cleared", it)
        }
    }

    /**
     * A missing descriptor from openFileDescriptor throws an Error naming the file.
     */
    override fun renderPageBitmap(fileName: String, page: Int): Bitmap =
        openFileDescriptor(fileName)?.let { fileDescriptor ->

            val pdfRenderer = try {
                // If construction fails, the renderer never owns the descriptor, so it is closed
                // here before rethrowing.
                PdfRenderer(fileDescriptor)
            } catch (t: Throwable) {
                fileDescriptor.close()
                throw t
            }

            // Closing the renderer also closes the descriptor it took over. The index must lie in
            // 0 until pageCount; with 3 pages, page 3 throws.
            pdfRenderer.use { renderer ->

                renderer
                    .takeIf { page >= 0 && page < it.pageCount }
                    ?: throw Error("getBitmapFromPdf: pageNumber: $page out of index")

                // The bitmap takes the page's own width and height, and the identity Matrix draws
                // the page without scaling or offset.
                renderer.openPage(page).use { pdfPage ->
                    val bitmap = Bitmap.createBitmap(pdfPage.width, pdfPage.height, Bitmap.Config.ARGB_8888)

                    pdfPage.renderPage(
                        bitmap,
                        transform = Matrix(),
                    )

                    bitmap
                }
            }
        } ?: throw Error("getBitmapFromPdf: filename: $fileName doesn't exist in cache")

    class ArticleImageListener(
        private val uiCancellableTask: UiCancellableTask,
        private val articleImage: ArticleImage,
    ) : RequestListener<Drawable> {
        // Returning false lets Glide go on to notify the target of the failure after the task has
        // been told.
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean,
        ): Boolean {
            uiCancellableTask.onFailure(ReaderError.IssueError.ArticleImageRenderError("Error while downloading image", e))
            return false
        }

        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>?,
            dataSource: DataSource,
            isFirstResource: Boolean,
        ): Boolean {
            // Success carries the server path, not the drawable; returning true marks the event as
            // handled so Glide does not pass it to the target.
            if (resource is BitmapDrawable) {
                uiCancellableTask.onSuccessListener(articleImage.serverPath)
            }
            return true
        }
    }
}
