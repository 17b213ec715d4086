/*
 * Loads a product's summary through a repository that all instances share and flattens it into
 * articles in page order. The constructor does all the work. A parse or I/O error is logged and
 * leaves articles empty, while other exceptions propagate.
 */
package com.evdarix.reader.summary

import android.net.Uri
import com.evdarix.foundation.Product
import com.evdarix.reader.boxes.xmlwise.XmlParseException
import com.evdarix.reader.data.SummaryRepository
import com.evdarix.reader.utils.Log
import java.io.File
import java.io.IOException

class Summary(private val mProduct: Product) {

    companion object {

        private val TAG = Summary::class.java.simpleName

        private val repositoryLazy = lazy { createRepository() }

        private fun createRepository(): SummaryRepository = SummaryRepository()

        internal fun getRepository() = repositoryLazy.value

        /**
         * Checks only that <product path>/summary/summary.json exists, without parsing it.
         */
        fun isProductWithSummary(p: Product): Boolean {
            val file = File(p.uri.path + "/summary/summary.json")

            Log.i(TAG, file.absolutePath)

            return file.exists()
        }
    }

    var articles: List<Article> = listOf()
        private set

    init {
        try {
            val summary = getRepository().get(mProduct)

            // Pages are sorted by number. An id with no entry in summary.articles is skipped, and
            // an article listed on several pages appears once per page.
            articles = summary.pages.sortedBy { it.page }
                .flatMap { page ->
                    page.articles.mapNotNull { uuid ->
                        summary.articles[uuid]?.let {
                            // uri is a getter without a backing field, so reading it before its
                            // declaration works; it needs only mProduct.
                            val summaryArticle = Article.fromSummary(it, uri, uuid)
                            if (summaryArticle.firstPageNumber == -1 && summaryArticle.lastPageNumber == -1) {
                                summaryArticle.copy(
                                    firstPageNumber = page.page,
                                    lastPageNumber = page.page
                                )
                            } else summaryArticle
                        }
                    }
                }
        } catch (exception: XmlParseException) {
            Log.e(
                TAG,
                exception.message ?: XmlParseException::class.java.simpleName,
                exception
            )
        } catch (exception: IOException) {
            Log.e(
                TAG,
                exception.message
                    ?: exception.javaClass.simpleName,
                exception
            )
        }
    }

    /**
     * A product at /data/p1 gives /data/p1/summary, the base for article paths.
     */
    val uri: Uri
        get() = Uri.parse("${mProduct.uri.path}/summary")
}
