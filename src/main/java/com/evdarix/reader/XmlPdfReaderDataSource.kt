/*
 * Loads one release from disk and answers the reader's product, page, box and article requests
 * from it. `init` must run first. It installs the optional logger, takes the first `Product` in
 * the release manifest, parses that product's `material.xml` with SAX into an
 * `XmlPdfMaterialParser`, and builds a `Summary` when the product has one. Every later call reads
 * the parsed pages and paths, the `product` and the `summary`. Callbacks report failures as
 * `ReaderError` values.
 */
package com.evdarix.reader

import android.content.Context
import android.net.Uri
import com.evdarix.foundation.Foundation
import com.evdarix.foundation.FoundationContext
import com.evdarix.foundation.Product
import com.evdarix.foundation.Release
import com.evdarix.onereader.data.article.IArticle
import com.evdarix.onereader.data.error.ReaderError
import com.evdarix.onereader.data.product.Box
import com.evdarix.onereader.data.product.BoxType
import com.evdarix.onereader.data.product.PageDirection
import com.evdarix.onereader.data.session.ReaderSettings
import com.evdarix.onereader.repository.ProductRepository
import com.evdarix.onereader.utils.Logger
import com.evdarix.reader.boxes.BoxesParser
import com.evdarix.reader.boxes.converter.ArticleBoxConverter
import com.evdarix.reader.boxes.converter.AudioBoxConverter
import com.evdarix.reader.boxes.converter.ExternalLinkBoxConverter
import com.evdarix.reader.boxes.converter.HTMLBoxConverter
import com.evdarix.reader.boxes.converter.IconBoxConverter
import com.evdarix.reader.boxes.converter.InternalLinkBoxConverter
import com.evdarix.reader.boxes.converter.MailLinkBoxConverter
import com.evdarix.reader.boxes.converter.SlideShowBoxConverter
import com.evdarix.reader.boxes.converter.VideoBoxConverter
import com.evdarix.reader.summary.Article
import com.evdarix.reader.summary.Summary
import com.evdarix.reader.utils.Log
import org.xml.sax.InputSource
import org.xml.sax.XMLReader
import java.io.FileInputStream
import java.io.InputStream
import java.util.Calendar
import javax.xml.parsers.SAXParserFactory

/**
 * A `ProductRepository` backed by the parsed XML material and the PDF, image and box files under
 * the product directory.
 */
class XmlPdfReaderDataSource(
    val readerSettings: ReaderSettings,
    private val logger: Logger? = null,
) : ProductRepository {

    /**
     * Stays null when the product has no summary; all article lookups then return null, and
     * `hasArticles` is false.
     */
    private var summary: Summary? = null

    /**
     * An identity object unique to this instance, stored in `loggerOwner` to mark which instance
     * installed the shared custom logger.
     */
    private val loggerToken = Any()

    /**
     * These are assigned only by `init`; reading them earlier throws
     * `UninitializedPropertyAccessException`.
     */
    lateinit var product: Product
    internal lateinit var context: Context
    internal lateinit var materialParser: XmlPdfMaterialParser

    /**
     * Converts parsed pages in their parsed order. The ratio uses float division, so a 600 by 800
     * page gives 0.75 rather than an integer 0.
     */
    fun toProductPages(): List<com.evdarix.onereader.data.product.Page> {
        return this.materialParser.mPages.map { page ->
            com.evdarix.onereader.data.product.Page(page.id, page.width / page.height.toFloat(), page.width, page.height)
        }
    }

    /**
     * Returns null and logs if the year, month or day is missing. Otherwise it formats the date
     * with the reader's subtitle formatter.
     */
    fun formatIssueDate(): String? {
        val calendar = Calendar.getInstance()

        val year: Int = (materialParser.issueYear ?: run {
            Log.e(className, "Issue year is null")
            return null
        }).toInt()

        val month: Int = (materialParser.issueMonth ?: run {
            Log.d(className, "Issue month is null")
            return null
        }).toInt()

        val day: Int = (materialParser.issueDay ?: run {
            Log.d(className, "Issue day is null")
            return null
        }).toInt()

        // `Calendar` months are zero-based, so a material month of 3 becomes index 2, which is
        // March.
        calendar.set(year, month - 1, day)

        return readerSettings.subtitleDateFormatter.format(calendar.time)
    }

    /**
     * Matches on the page `id`, not on the list position. An unknown number throws
     * `PageRenderError`.
     */
    internal fun findPage(pageNumber: Int): Page {
        return materialParser.mPages.firstOrNull { it.id == pageNumber }
            ?: throw ReaderError.IssueError.PageRenderError("Page $pageNumber not found")
    }

    /**
     * Only the title is mandatory. The date may be null, the direction falls back to
     * left-to-right, and `hasArticles` is true only for a non-empty summary.
     */
    fun buildProduct(): com.evdarix.onereader.data.product.Product {
        val title = materialParser.title
            ?: throw ReaderError.ProductError.ProductCorruptedError("No title found in product")
        val date = formatIssueDate()
        val navigationDirection = materialParser.navigationDirection ?: PageDirection.LEFT_TO_RIGHT
        val pages = toProductPages()
        val hasArticles = summary?.articles?.isNotEmpty() == true
        // The ad page number is kept only if such a page exists
        val pageNumberAd = materialParser.pageNumberAd?.takeIf { pageNumberAd -> materialParser.mPages.any { it.id == pageNumberAd } }
        return com.evdarix.onereader.data.product.Product(
            title = title,
            issueDate = date,
            pageDirection = navigationDirection,
            pages = pages,
            hasArticles = hasArticles,
            pageNumberAd = pageNumberAd
        )
    }

    /**
     * Chooses a converter by box type. Most types need `String` data and HTML needs a `Pair`. Data
     * of the wrong type yields null, while `ICON` still converts with null data, and unlisted
     * types pass through unchanged.
     */
    fun convertBox(box: Box, data: Any?): Box? {
        return when (box.type) {
            BoxType.ARTICLE -> (data as? String)?.let {
                ArticleBoxConverter(readerSettings, summary).convert(box, it)
            }
            BoxType.INTERNAL_LINK -> (data as? String)?.let {
                // `toInt` throws `NumberFormatException` when the link target is not numeric.
                InternalLinkBoxConverter().convert(box, it.toInt())
            }
            BoxType.MAIL_LINK -> (data as? String)?.let {
                MailLinkBoxConverter().convert(box, it)
            }
            BoxType.LINK -> (data as? String)?.let {
                ExternalLinkBoxConverter().convert(box, it)
            }
            BoxType.VIDEO -> (data as? String)?.let {
                VideoBoxConverter(product).convert(box, it)
            }
            BoxType.AUDIO -> (data as? String)?.let {
                AudioBoxConverter(product).convert(box, it)
            }
            BoxType.HTML -> (data as? Pair<*, *>)?.let {
                HTMLBoxConverter(product).convert(box, it)
            }
            BoxType.SLIDESHOW -> (data as? String)?.let {
                SlideShowBoxConverter(product).convert(box, it)
            }
            BoxType.ICON -> {
                IconBoxConverter(product).convert(box, data as? String)
            }
            else -> box
        }
    }

    /**
     * Performs the steps in order, because parsing needs `product.uri` and building the `Summary`
     * needs `product`. It throws `ProductCorruptedError` when the manifest holds no `Product`.
     */
    fun init(context: Context, releasePath: String) {
        logger?.let {
            Log.useCustom(it)
            // The latest `init` with a logger becomes the owner, replacing any earlier instance's
            // claim.
            loggerOwner = loggerToken
        }
        val foundationContext: FoundationContext = Foundation.createContext(context.applicationContext)
        this.context = context.applicationContext
        val torchRelease = Release(foundationContext, releasePath)
        // Only the first `Product` entry is used; any further products in the manifest are
        // ignored.
        torchRelease.getManifest().products
            .filterIsInstance<Product>().getOrNull(0)
            ?.also { product ->
                this.product = product
                val xmlReader: XMLReader = SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser().xmlReader
                materialParser = XmlPdfMaterialParser()
                xmlReader.contentHandler = materialParser

                // `use` closes the file stream even when `parse` throws, and the parse error then
                // propagates out of `init`.
                val inputStream = FileInputStream(product.uri.path + "/material.xml")
                inputStream.use {
                    xmlReader.parse(InputSource(it))
                }

                if (Summary.isProductWithSummary(product)) {
                    this.summary = Summary(product)
                }
            }
            ?: throw (ReaderError.ProductError.ProductCorruptedError("No product found in manifest"))
    }

    companion object {
        private val className: String = XmlPdfReaderDataSource::class.java.name

        @Volatile
        private var loggerOwner: Any? = null
    }

    fun getEvdarixArticle(mid: String): Article? {
        return summary
            ?.articles
            ?.firstOrNull { it.mid == mid }
    }

    /**
     * Matches on title plus first and last page rather than on `mid`, so two articles with the
     * same title and page span resolve to the first one.
     */
    fun getEvdarixArticle(article: IArticle): Article? {
        return summary
            ?.articles
            ?.firstOrNull {
                it.title == article.title
                        && it.firstPageNumber == article.firstPage
                        && article.lastPage == it.lastPageNumber
            }
    }

    /**
     * Any `Throwable`, including a missing title or uninitialised state, is wrapped as
     * `ProductCorruptedError`.
     */
    override fun getProduct(onSuccessListener: (com.evdarix.onereader.data.product.Product) -> Unit, onErrorListener: (ReaderError) -> Unit) {
        try {
            onSuccessListener(buildProduct())
        } catch (throwable: Throwable) {
            onErrorListener(ReaderError.ProductError.ProductCorruptedError("Product data is invalid", throwable))
        }
    }

    /**
     * A page with no boxes entry succeeds with an empty list. Parse or conversion failures go to
     * the error callback instead.
     */
    override fun getBoxes(pageNumber: Int, onSuccessListener: (List<Box?>, pageNumber: Int) -> Unit, onErrorListener: (ReaderError) -> Unit) {
        try {
            val boxesPath = materialParser.boxesPath[pageNumber]
            val boxes: List<Box> = if (boxesPath != null) {
                // Passes `convertBox` as a function reference, so each parsed box goes through the
                // type-specific converters above.
                BoxesParser(product, boxesPath, ::convertBox).boxes
            } else {
                emptyList()
            }
            onSuccessListener(boxes, pageNumber)
        } catch (throwable: Throwable) {
            onErrorListener(ReaderError.IssueError.PageEnrichmentRenderError("Boxes not found for page $pageNumber", throwable))
        }
    }

    override fun getResourceThumbnailUri(pageNumber: Int, onSuccessListener: (Uri) -> Unit, onErrorListener: (ReaderError) -> Unit) {
        try {
            // The thumbnail path is relative to the product directory.
            val uri = Uri.parse("${product.uri.path}/${findPage(pageNumber).thumbnailSrc}")

            onSuccessListener(uri)
        } catch (throwable: Throwable) {
            onErrorListener(ReaderError.IssueError.PageThumbnailRenderError("Resource thumbnail not found for page $pageNumber", throwable))
        }
    }

    override fun getResourcePDF(
        pageNumber: Int,
        onSuccessListener: (InputStream, pageNumber: Int) -> Unit,
        onErrorListener: (ReaderError) -> Unit
    ) {
        val page = findPage(pageNumber)
        val src = page.hdPage?.src
        // When `hdPage` is null, `src` is null and the path ends in "/null". The `exists` check
        // then fails, and the failure is reported through `onErrorListener`.
        val filePath = "${product.uri.path}/$src"
        try {
            val file = java.io.File(filePath)
            if (!file.exists()) {
                throw java.io.FileNotFoundException("File not found: $filePath")
            }

            // Encrypted pages are opened through the product using the relative `src`, not the
            // absolute `file`.
            val fileStream = if (page.hdPage?.isEncrypted == true)
                product.openEncryptedInputStream(src)
            else
                file.inputStream()

            // The page index inside the PDF defaults to 1 when `hdPage` gives none.
            onSuccessListener(fileStream, page.hdPage?.pageNumber ?: 1)
        } catch (throwable: Throwable) {
            onErrorListener(ReaderError.IssueError.PagePDFRenderError("Resource PDF not found for page $pageNumber", throwable))
        }
    }

    override fun getResourceLDUri(pageNumber: Int, onSuccessListener: (Uri) -> Unit, onErrorListener: (ReaderError) -> Unit) {
        try {
            val page = findPage(pageNumber)
            onSuccessListener(Uri.parse("${product.uri.path}/${page.ldPageSrc}"))
        } catch (throwable: Throwable) {
            onErrorListener(ReaderError.IssueError.PageImageRenderError("Resource LD not found for page $pageNumber", throwable))
        }
    }

    /**
     * Counts distinct PDF files, skipping pages with no `hdPage`. For example, ten pages all
     * pointing at `issue.pdf#n` give one file, which is `SINGLE_PDF`. Ten different files give
     * `ONE_PDF_PER_PAGE`, and three files give `MULTI_PDF_MULTI_PAGE`. Zero pages gives 0 == 0,
     * which is `ONE_PDF_PER_PAGE`.
     */
    override fun getMode(): ProductRepository.ReleaseMode {
        val pageCount = materialParser.mPages.size
        // Distinct PDF files referenced by the pages, without the "#page" suffix
        val pdfFilesCount = materialParser.mPages.mapNotNull { it.hdPage?.src?.split("#")?.first() }.distinct().size

        if (pdfFilesCount == 1) return ProductRepository.ReleaseMode.SINGLE_PDF

        return if (pdfFilesCount == pageCount)
            ProductRepository.ReleaseMode.ONE_PDF_PER_PAGE
        else
            ProductRepository.ReleaseMode.MULTI_PDF_MULTI_PAGE
    }

    override fun getResourcePDFFileName(pageNumber: Int): String {
        val page = findPage(pageNumber)
        // Produces a name such as `issue.pdf#4`, using the HD source and the page index within it.
        return "${page.hdPage?.src}#${page.hdPage?.pageNumber}"
    }

    override fun getArticle(mid: String): IArticle? {
        // Returns null when there is no summary or no article with that `mid`.
        return getEvdarixArticle(mid)?.toReaderArticle(readerSettings)
    }

    override fun getAllArticles(
        onSuccessListener: (List<IArticle>) -> Unit,
        onErrorListener: (ReaderError) -> Unit
    ) {
        try {
            // Any exception raised while converting articles is reported as `ArticlesError`.
            onSuccessListener(summary?.articles.toReaderArticles(readerSettings))
        } catch (throwable: Throwable) {
            onErrorListener(ReaderError.IssueError.ArticlesError("Articles could not be loaded", throwable))
        }
    }

    /**
     * Clears the shared log only if this instance still owns it, so a newer instance's logger is
     * left in place.
     */
    fun finalize() {
        if (loggerOwner === loggerToken) {
            loggerOwner = null
            Log.clear()
        }
    }
}
