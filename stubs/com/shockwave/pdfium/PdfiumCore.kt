// Stand-in for Pdfium (com.shockwave.pdfium, a native renderer that cannot run on the JVM): the
// members the app calls open, render and close a document through Android's own
// android.graphics.pdf.PdfRenderer.
package com.shockwave.pdfium

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

/** An open PDF file and its one open page. */
class PdfDocument internal constructor(internal val renderer: PdfRenderer) {
    internal var page: PdfRenderer.Page? = null
}

class PdfiumCore(context: Context) {

    /** Opens the document read from [fd]; closing the document closes [fd] too. */
    fun newDocument(fd: ParcelFileDescriptor): PdfDocument = PdfDocument(PdfRenderer(fd))

    /** Opens page [pageIndex], closing the one open before. */
    fun openPage(document: PdfDocument, pageIndex: Int) {
        if (document.page?.index == pageIndex) return
        document.page?.close()
        document.page = document.renderer.openPage(pageIndex)
    }

    /**
     * Draws page [pageIndex] scaled to [sizeX] x [sizeY] pixels with its top-left corner at
     * ([startX], [startY]) of [bitmap]; what falls outside the bitmap is cut off.
     */
    fun renderPageBitmap(document: PdfDocument, bitmap: Bitmap, pageIndex: Int, startX: Int, startY: Int, sizeX: Int, sizeY: Int) {
        openPage(document, pageIndex)
        val page = document.page!!
        val matrix = Matrix().apply {
            setScale(sizeX.toFloat() / page.width, sizeY.toFloat() / page.height)
            postTranslate(startX.toFloat(), startY.toFloat())
        }
        page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
    }

    /** Closes the open page and the document. */
    fun closeDocument(document: PdfDocument) {
        document.page?.close()
        document.page = null
        document.renderer.close()
    }
}
