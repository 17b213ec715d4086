/*
 * Holds the repositories, settings, optional listener and search provider of one reading session.
 * Construction installs the optional logger and scales every ArticleImageType to the screen
 * density. The assets repository is built only on first access. close notifies the listener, then
 * releases that repository.
 */
package com.evdarix.onereader.data.session

import android.content.Context
import com.evdarix.onereader.data.article.ArticleImageType
import com.evdarix.onereader.feature.search.SearchProvider
import com.evdarix.onereader.repository.PageAdRepository
import com.evdarix.onereader.repository.ProductRepository
import com.evdarix.onereader.utils.Logger
import com.evdarix.onereader.utils.AppLogger
import evdarix.onereader.PDFPageLoader
import evdarix.onereader.PageCacheImpl
import evdarix.onereader.PdfResourceLoader
import evdarix.onereader.AssetsRepository
import evdarix.onereader.PerPagePdfLoader

class ReaderSession(
    context: Context,
    val productRepository: ProductRepository,
    val readerSettings: ReaderSettings = ReaderSettings(),
    val pageAdRepository: PageAdRepository? = null,
    val readerListener: ReaderListener? = null,
    val searchProvider: SearchProvider? = null,
    logger: Logger? = null
) {

    /**
     * The page loader is chosen by release mode; for example, ONE_PDF_PER_PAGE gives a
     * PerPagePdfLoader. The when expression must cover every mode to compile.
     */
    val assetsRepository: AssetsRepository by lazy {
        PdfResourceLoader(context, readerSettings, productRepository, when(productRepository.getMode()) {
            ProductRepository.ReleaseMode.SINGLE_PDF -> PDFPageLoader()
            ProductRepository.ReleaseMode.ONE_PDF_PER_PAGE -> PerPagePdfLoader()
            ProductRepository.ReleaseMode.MULTI_PDF_MULTI_PAGE -> PageCacheImpl()
        })
    }

    init {
        logger?.let { AppLogger.setLogger(it) }
        val resources = context.resources
        val displayMetrics = resources.displayMetrics
        ArticleImageType.values().forEach { articleImageType -> articleImageType.applyDensity(displayMetrics.density) }
    }

    internal fun getAssetsRepository() = assetsRepository

    /**
     * If assetsRepository was never read, this call still builds it through the lazy delegate just
     * to release it.
     */
    fun close() {
        readerListener?.onCloseButtonClickListener()
        assetsRepository.release()
    }
}
