/*
 * Exercises XmlPdfReaderDataSource on a release that HandMadeRelease writes into a temporary
 * folder. init must be given the release path before any getter is called. The getters report
 * through callbacks, and the tests capture the results in locals and assert right after each call,
 * so they rely on the callbacks running before the call returns. One test reads the product,
 * boxes, the PDF stream and a missing page. Another hands the source to PdfResourceLoader to check
 * the page PDF is copied to the cache and removed on release. The last checks that an XML entity
 * in the title is decoded.
 */
package com.evdarix.reader

import com.evdarix.onereader.data.error.ReaderError
import com.evdarix.onereader.data.product.ArticleBox
import com.evdarix.onereader.data.product.Box
import com.evdarix.onereader.data.product.ExternalLinkBox
import com.evdarix.onereader.data.product.PageDirection
import com.evdarix.onereader.data.product.Product
import com.evdarix.onereader.data.session.ReaderSettings
import com.evdarix.onereader.repository.BaseListener
import com.evdarix.onereader.repository.ProductRepository
import evdarix.onereader.PDFPageLoader
import evdarix.onereader.PageRequest
import evdarix.onereader.PdfResourceLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class XmlPdfReaderDataSourceTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun readsTheReleaseProductPagesBoxesAndPdf() {
        val source = XmlPdfReaderDataSource(ReaderSettings())
        source.init(RuntimeEnvironment.getApplication(), HandMadeRelease.write(temp.newFolder("release")).path)

        var product: Product? = null
        // The error callback rethrows, so any data source failure ends the test instead of leaving
        // product null.
        source.getProduct({ product = it }, { throw it })
        assertEquals("Dossier Familial", product!!.title)
        assertEquals(PageDirection.RIGHT_TO_LEFT, product!!.direction)
        // Right-to-left releases list their pages from the last one
        assertEquals(listOf(2, 1), product!!.pages.map { it.number })
        assertEquals(0.75f, product!!.pages[0].ratio)
        assertTrue(product!!.hasArticles)
        assertEquals(ProductRepository.ReleaseMode.SINGLE_PDF, source.getMode())
        // In single-PDF mode the resource name of a page is the one PDF's file name, then "#" and
        // the page number.
        assertEquals("issue.pdf#2", source.getResourcePDFFileName(2))

        var boxes: List<Box?> = emptyList()
        // The page count passed as the second callback argument is ignored; the null-allowing list
        // is kept as given for indexing below.
        source.getBoxes(1, { list, _ -> boxes = list }, { throw it })
        assertEquals("https://localhost/a", (boxes[0] as ExternalLinkBox).url)
        // The article box whose mid the summary lacks is left out
        assertEquals(2, boxes.size)
        assertEquals("Impôts", (boxes[1] as ArticleBox).article.title)
        // The host finds its own article back from the reader's
        assertEquals(HandMadeRelease.ARTICLE, source.getEvdarixArticle((boxes[1] as ArticleBox).article)?.mid)

        var pdfPage = 0
        var header = ""
        // use closes the stream after the first four bytes are read; any PDF file begins with
        // "%PDF".
        source.getResourcePDF(2, { stream, page -> pdfPage = page; header = stream.use { String(it.readNBytes(4)) } }, { throw it })
        assertEquals(2, pdfPage)
        assertEquals("%PDF", header)

        var error: ReaderError? = null
        // The release has only pages 2 and 1, so asking for page 3's LD image goes to the error
        // callback with a page image render error.
        source.getResourceLDUri(3, { }, { error = it })
        assertTrue(error is ReaderError.IssueError.PageImageRenderError)
    }

    @Test
    fun copiesThePagePdfToTheCache() {
        val context = RuntimeEnvironment.getApplication()
        val settings = ReaderSettings()
        val release = HandMadeRelease.write(temp.newFolder("release"))
        val source = XmlPdfReaderDataSource(settings).apply { init(context, release.path) }
        val loader = PdfResourceLoader(context, settings, source, PDFPageLoader())

        var request: PageRequest? = null
        // Only the success method is overridden, so an error leaves request null and the !! below
        // fails the test.
        loader.loadPage(2, object : BaseListener<PageRequest> {
            override fun onSuccessListener(result: PageRequest) {
                request = result
            }
        })
        // The cached copy keeps the resource name "issue.pdf#2", the same one
        // getResourcePDFFileName gives.
        assertEquals("issue.pdf#2", File(request!!.filename).name)
        // The index of page 2 inside the PDF, 0-based
        assertEquals(1, request!!.pageIndex)
        // The cached file holds the whole single PDF, identical to product/issue.pdf; the page is
        // selected by pageIndex instead.
        assertEquals(File(release, "product/issue.pdf").readText(), File(request!!.filename).readText())
        // Rendering (renderPageBitmap) needs android.graphics.pdf.PdfRenderer, which Robolectric
        // can't open on the JVM (libcore's FileDescriptor.getOwnerId$ is missing).
        loader.release()
        assertTrue(!File(request!!.filename).exists())
    }

    @Test
    fun readsATitleWithAnEntityWhole() {
        val release = HandMadeRelease.write(temp.newFolder("release"))
        val material = File(release, "product/material.xml")
        // The title is rewritten with &amp; in the XML, so it must be read back as one decoded
        // string, "Dossier & Famille".
        material.writeText(material.readText().replace("Dossier Familial", "Dossier &amp; Famille"))
        val source = XmlPdfReaderDataSource(ReaderSettings()).apply { init(RuntimeEnvironment.getApplication(), release.path) }

        var product: Product? = null
        source.getProduct({ product = it }, { throw it })
        assertEquals("Dossier & Famille", product!!.title)
    }
}
