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

    private fun release(): File {
        val rel = temp.newFolder("release")
        File(rel, "manifest.xml").writeText("""<manifest><product href="product" title="DF" type="x-ml-pdf" encrypted="0"/></manifest>""")
        val product = File(rel, "product").apply { mkdirs() }
        File(product, "material.xml").writeText(
            """<material><document><title>Dossier Familial</title><issueyear>2024</issueyear><issuemonth>3</issuemonth>
              <issueday>15</issueday><navigation direction="reverse"/></document>
              <data><page id="1" width="600" height="800" boxes="boxes1.plist"><hdpage src="issue.pdf#1"/><thumbnail src="t1.jpg"/></page>
              <page id="2" width="600" height="800"><hdpage src="issue.pdf#2"/></page></data></material>"""
        )
        File(product, "boxes1.plist").writeText(
            """<plist><array>
              <dict><key>type</key><string>link</string><key>x</key><real>0.1</real><key>y</key><real>0.1</real>
                <key>width</key><real>0.5</real><key>height</key><real>0.2</real><key>data</key><string>https://localhost/a</string></dict>
              <dict><key>type</key><string>article</string><key>x</key><real>0</real><key>y</key><real>0.5</real>
                <key>width</key><real>1</real><key>height</key><real>0.5</real><key>data</key><string>$ARTICLE</string></dict>
              <dict><key>type</key><string>article</string><key>x</key><real>0</real><key>y</key><real>0</real>
                <key>width</key><real>1</real><key>height</key><real>0.1</real><key>data</key><string>unknown</string></dict>
            </array></plist>"""
        )
        File(product, "summary").mkdirs()
        File(product, "summary/summary.json").writeText(
            """{"title":"DF","date":"2024-03-15","number":"42","rubrics":["Argent"],
               "articles":{"$ARTICLE":{"title":"Impôts","href":"a.html","rubrics":["Argent"]}},
               "pages":[{"page":1,"articles":["$ARTICLE"]}]}"""
        )
        File(product, "issue.pdf").writeBytes(tinyPdf(2))
        return rel
    }

    @Test
    fun readsTheReleaseProductPagesBoxesAndPdf() {
        val source = XmlPdfReaderDataSource(ReaderSettings())
        source.init(RuntimeEnvironment.getApplication(), release().path)

        var product: Product? = null
        source.getProduct({ product = it }, { throw it })
        assertEquals("Dossier Familial", product!!.title)
        assertEquals(PageDirection.RIGHT_TO_LEFT, product!!.direction)
        // Right-to-left releases list their pages from the last one
        assertEquals(listOf(2, 1), product!!.pages.map { it.number })
        assertEquals(0.75f, product!!.pages[0].ratio)
        assertTrue(product!!.hasArticles)
        assertEquals(ProductRepository.ReleaseMode.SINGLE_PDF, source.getMode())
        assertEquals("issue.pdf#2", source.getResourcePDFFileName(2))

        var boxes: List<Box?> = emptyList()
        source.getBoxes(1, { list, _ -> boxes = list }, { throw it })
        assertEquals("https://localhost/a", (boxes[0] as ExternalLinkBox).url)
        // The article box whose mid the summary lacks is left out
        assertEquals(2, boxes.size)
        assertEquals("Impôts", (boxes[1] as ArticleBox).article.title)

        var pdfPage = 0
        var header = ""
        source.getResourcePDF(2, { stream, page -> pdfPage = page; header = stream.use { String(it.readNBytes(4)) } }, { throw it })
        assertEquals(2, pdfPage)
        assertEquals("%PDF", header)

        var error: ReaderError? = null
        source.getResourceLDUri(3, { }, { error = it })
        assertTrue(error is ReaderError.IssueError.PageImageRenderError)
    }

    @Test
    fun copiesThePagePdfToTheCache() {
        val context = RuntimeEnvironment.getApplication()
        val settings = ReaderSettings()
        val release = release()
        val source = XmlPdfReaderDataSource(settings).apply { init(context, release.path) }
        val loader = PdfResourceLoader(context, settings, source, PDFPageLoader())

        var request: PageRequest? = null
        loader.loadPage(2, object : BaseListener<PageRequest> {
            override fun onSuccessListener(result: PageRequest) {
                request = result
            }
        })
        assertEquals("issue.pdf#2", File(request!!.filename).name)
        // The index of page 2 inside the PDF, 0-based
        assertEquals(1, request!!.pageIndex)
        assertEquals(File(release, "product/issue.pdf").readText(), File(request!!.filename).readText())
        // Rendering (renderPageBitmap) needs android.graphics.pdf.PdfRenderer, which Robolectric
        // can't open on the JVM (libcore's FileDescriptor.getOwnerId$ is missing).
        loader.release()
        assertTrue(!File(request!!.filename).exists())
    }

    /** A valid PDF of [pages] blank 60 x 80 pages (Robolectric's PdfDocument can't write one). */
    private fun tinyPdf(pages: Int): ByteArray {
        val objects = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${(0 until pages).joinToString(" ") { "${3 + it} 0 R" }}] /Count $pages >>"
        )
        repeat(pages) { objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 60 80] >>" }
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.US_ASCII)
    }

    companion object {
        const val ARTICLE = "6f1c1f2e-4a55-4d3b-9a8e-2b7d6a1e0c11"
    }
}
