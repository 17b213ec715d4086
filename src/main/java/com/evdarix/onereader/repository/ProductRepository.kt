package com.evdarix.onereader.repository

import android.net.Uri
import com.evdarix.onereader.data.article.IArticle
import com.evdarix.onereader.data.error.ReaderError
import com.evdarix.onereader.data.product.Box
import com.evdarix.onereader.data.product.Product
import java.io.InputStream

/**
 * Most lookups answer through success and error callbacks instead of return values. getArticle,
 * getMode and the deprecated getters answer synchronously. getBoxes passes the page number back
 * with the list, so overlapping requests can be matched to their page. Entries of that list may be
 * null. getMode defaults to SINGLE_PDF, so an implementation that stores pages across several PDFs
 * must override it.
 */
interface ProductRepository {

    /**
     * Define the different Release model
     * * [ProductRepository.ReleaseMode.SINGLE_PDF] All the PDF pages are stored in the same PDF document.
     * * [ProductRepository.ReleaseMode.ONE_PDF_PER_PAGE] Each page has its own PDF.
     * * [ProductRepository.ReleaseMode.MULTI_PDF_MULTI_PAGE] Several PDFs, each holding several pages.
     */
    enum class ReleaseMode {
        /**
         * In this mode, every page number resolves to the same PDF document.
         */
        SINGLE_PDF,
        ONE_PDF_PER_PAGE,
        MULTI_PDF_MULTI_PAGE
    }

    /**
     * Define the mode of release
     */
    fun getMode(): ReleaseMode = ReleaseMode.SINGLE_PDF

    /**
     * Get the LD resource Uri of a page
     * @param pageNumber the concerned page
     * @param onSuccessListener the success listener
     * @param onErrorListener the error listener
     */
    fun getResourceLDUri(
        pageNumber: Int,
        onSuccessListener: (Uri) -> Unit,
        onErrorListener: (ReaderError) -> Unit
    )

    /**
     * Get the Uri of the thumbnail of a page
     * @param pageNumber the concerned page
     * @param onSuccessListener the success listener
     * @param onErrorListener the error listener
     */
    fun getResourceThumbnailUri(
        pageNumber: Int,
        onSuccessListener: (Uri) -> Unit,
        onErrorListener: (ReaderError) -> Unit
    )

    /**
     * Get the PDF associated to the page
     * @param pageNumber the concerned page
     * @param onSuccessListener the success listener
     * @param onErrorListener the error listener
     */
    fun getResourcePDF(
        pageNumber: Int,
        onSuccessListener: (InputStream, Int) -> Unit,
        onErrorListener: (ReaderError) -> Unit
    )

    /**
     * Get the name associated to the PDF of the page.
     * @return the name of the associated PDF
     */
    fun getResourcePDFFileName(pageNumber: Int): String = ""

    /**
     * Get the product
     */
    fun getProduct(
        onSuccessListener: (Product) -> Unit,
        onErrorListener: (ReaderError) -> Unit
    )

    /**
     * Get the boxes list for a specific page
     * @param pageNumber the page's number you need the boxes
     * @param onSuccessListener getting the box list and the page's number
     * @param onErrorListener get the problem if there issue
     */
    fun getBoxes(
        pageNumber: Int,
        onSuccessListener: (boxes: List<Box?>, page: Int) -> Unit,
        onErrorListener: (ReaderError) -> Unit
    )

    /**
     * Get all the articles included in the release
     * @param onSuccessListener getting the article list
     * @param onErrorListener get the problem if there issue
     */
    fun getAllArticles(onSuccessListener: (List<IArticle>) -> Unit, onErrorListener: (ReaderError) -> Unit)

    /**
     * Get the article by a MID
     * @param mid Article to retrieve identifier
     */
    fun getArticle(mid: String): IArticle?

    /**
     * id concerning the issue
     */
    @Deprecated(message = "Use getResourcePDFFileName(pageNumber) instead", replaceWith = ReplaceWith("getResourcePDFFileName(pageNumber)"))
    fun getIssueID(): String? = null

    /**
     * Define if the release folder contains a SinglePDF or a list of PDF
     */
    @Deprecated(message = "Use getMode() instead", replaceWith = ReplaceWith("getMode()"))
    fun isSinglePDF() = getMode() == ReleaseMode.SINGLE_PDF
}
