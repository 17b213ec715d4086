/*
 * Wraps a bitmap in a print adapter for a one-page document. onLayout fixes the paper attributes
 * from the framework's request and the chosen orientation, then stores them. onWrite, which the
 * print framework calls after layout, builds a PDF page from those stored attributes, draws the
 * bitmap scaled to fit and writes it to the destination.
 */
package evdarix.onereader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.pdf.PrintedPdfDocument
import java.io.FileOutputStream

/** How a printed page is laid out. */
object PrintLayoutOptions {
    enum class Orientation { PORTRAIT, LANDSCAPE }
}

/**
 * Print documents of one page: the bitmap scaled to fit the paper, in the given orientation.
 */
object PrintDocumentFactory {

    fun create(
        bitmap: Bitmap,
        jobName: String,
        context: Context,
        orientation: PrintLayoutOptions.Orientation
    ): PrintDocumentAdapter = BitmapPrintAdapter(bitmap, jobName, context, orientation)

    private class BitmapPrintAdapter(
        private val bitmap: Bitmap,
        private val jobName: String,
        private val context: Context,
        private val orientation: PrintLayoutOptions.Orientation
    ) : PrintDocumentAdapter() {

        private var attributes: PrintAttributes? = null

        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes,
            cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback,
            extras: Bundle?
        ) {
            // A missing media size falls back to A4, then the orientation option turns it,
            // overriding the orientation the request had.
            val mediaSize = newAttributes.mediaSize ?: PrintAttributes.MediaSize.ISO_A4
            // Resolution falls back to 300 dpi and margins to none when the request omits them;
            // colour mode is always set.
            attributes = PrintAttributes.Builder()
                .setMediaSize(if (orientation == PrintLayoutOptions.Orientation.LANDSCAPE) mediaSize.asLandscape() else mediaSize.asPortrait())
                .setResolution(newAttributes.resolution ?: PrintAttributes.Resolution("reader", "reader", 300, 300))
                .setMinMargins(newAttributes.minMargins ?: PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build()
            val info = PrintDocumentInfo.Builder(jobName)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                .setPageCount(1)
                .build()
            // Reports the layout as changed whenever the new attributes differ from the old ones,
            // including the first call, when the old ones are null.
            callback.onLayoutFinished(info, oldAttributes != newAttributes)
        }

        override fun onWrite(
            pages: Array<out PageRange>?,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback
        ) {
            // If onLayout never stored attributes, the write fails at once with no message.
            val document = PrintedPdfDocument(context, attributes ?: return callback.onWriteFailed(null))
            try {
                // Only page 0 is drawn, whatever ranges were asked for.
                val page = document.startPage(0)
                val content = RectF(page.info.contentRect)
                val matrix = Matrix().apply {
                    // Scales uniformly and centres. A 1000x500 bitmap in a 500x700 content rect
                    // gets scale min(0.5, 1.4) = 0.5, so it becomes 500x250, shifted down by (700
                    // - 250) / 2 = 225.
                    setRectToRect(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()), content, Matrix.ScaleToFit.CENTER)
                }
                page.canvas.drawBitmap(bitmap, matrix, null)
                document.finishPage(page)
                FileOutputStream(destination.fileDescriptor).use { document.writeTo(it) }
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            } catch (e: Exception) {
                // Any exception is reported through its message.
                callback.onWriteFailed(e.message)
            } finally {
                // The document is closed on success and failure alike.
                document.close()
            }
        }
    }
}
