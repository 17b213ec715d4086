package evdarix.onereader

import android.graphics.Bitmap
import java.io.File

/**
 * Renders a part of a PDF page into a bitmap: page [pageIndex] of [file] scaled to
 * [outWidth] x [outHeight], from the point ([xInsideBitmap], [yInsideBitmap]) of that scaled page.
 * [isCancelled] is checked between the costly steps.
 */
interface PageRenderer {
    fun renderPage(
        file: File?,
        pageIndex: Int,
        outWidth: Int,
        outHeight: Int,
        xInsideBitmap: Int,
        yInsideBitmap: Int,
        inAndOutBitmap: Bitmap?,
        isCancelled: () -> Boolean
    )

    fun close()
}

/** An open PDF document of the Pdfium renderer. */
typealias PdfDocumentHandle = com.shockwave.pdfium.PdfDocument
