/*
 * Renders a rectangular region of one PDF page into a bitmap the caller supplies, using Pdfium.
 * renderPage creates a core and hands off to renderPageBitmap, which opens the file, document and
 * page, draws into a temporary bitmap borrowed from ScaledBitmapPool, and copies that onto the
 * caller's bitmap. The core, descriptor and document sit in fields only for one call, and close()
 * clears them in renderPage's finally block, so an instance renders one page at a time.
 */
package evdarix.onereader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.ParcelFileDescriptor
import android.util.TypedValue
import com.evdarix.onereader.utils.AppLogger
import com.shockwave.pdfium.PdfiumCore
import java.io.File
import java.io.FileNotFoundException

class PdfPageRenderer2(private val context: Context) : PageRenderer {

    private val paint = Paint().apply {
        color = Color.WHITE
    }

    private var pdfiumCore: PdfiumCore? = null
    private var fileDescriptor: ParcelFileDescriptor? = null
    private var document: PdfDocumentHandle? = null

    // Debug overlays, only created when DEBUG is enabled
    private val borderPaint by lazy {
        if (DEBUG) {
            Paint().apply {
                color = Color.RED
                strokeWidth = 1f
                style = Paint.Style.STROKE
            }
        } else null
    }
    private val textPaint by lazy {
        if (DEBUG) {
            Paint().apply {
                color = Color.RED
                textSize = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    14f,
                    context.resources.displayMetrics
                )
            }
        } else null
    }

    @Throws(FileNotFoundException::class, InterruptedException::class)
    override fun renderPage(
        file: File?,
        pageIndex: Int,
        outWidth: Int,
        outHeight: Int,
        xInsideBitmap: Int,
        yInsideBitmap: Int,
        inAndOutBitmap: Bitmap?,
        isCancelled: () -> Boolean
    ) {
        // A fresh core each call, because close() sets this field back to null at the end of every
        // call.
        pdfiumCore = PdfiumCore(context)

        if (inAndOutBitmap == null)
            // A null bitmap renders nothing, and close() releases the core that was just made.
            return close()
        try {
            renderPageBitmap(
                file,
                pageIndex,
                outWidth,
                outHeight,
                xInsideBitmap,
                yInsideBitmap,
                inAndOutBitmap,
                isCancelled
            )
        } catch (ex: Exception) {
            // A cancellation is reported through an InterruptedException whose message names the step
            if (ex is InterruptedException) {
                // Cancellation is logged at debug level and the call returns normally, with the
                // output bitmap untouched, since drawing happens only after the last check.
                AppLogger.d(tag, "Cancelled at step by ${ex.message}", ex)
                return
            }
            AppLogger.e(tag, "Exception while rendering $file at page $pageIndex", ex)
            // Other failures are logged and rethrown, and the finally block still releases the
            // document and descriptor.
            throw ex
        } finally {
            close()
        }
    }

    private fun renderPageBitmap(
        file: File?,
        pageIndex: Int,
        outWidth: Int,
        outHeight: Int,
        xInsideBitmap: Int,
        yInsideBitmap: Int,
        inAndOutBitmap: Bitmap,
        checkForCancel: () -> Boolean
    ) {
        val page = pageIndex + 1
        if (checkForCancel()) throw InterruptedException("1")
        fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        val pdfiumCore = pdfiumCore!!
        document = pdfiumCore.newDocument(fileDescriptor!!)

        pdfiumCore.openPage(document!!, pageIndex)

        if (checkForCancel()) throw InterruptedException("2")
        val maximumTileSize = ZoomTileManager.maxSize
        // Borrowed at the maximum tile size. If it is smaller than the caller's bitmap, the area
        // it does not cover stays white after the copy below.
        val tempBitmap = ScaledBitmapPool.getInstance(context, maximumTileSize).obtainBitmap()
        try {
            var start = System.currentTimeMillis()
            AppLogger.v(
                tag,
                "renderPageBitmap.started: $page, ${outWidth}x${outHeight};$xInsideBitmap,$yInsideBitmap; time: ${System.currentTimeMillis() - start}"
            )
            // Pdfium draws the whole page scaled to outWidth by outHeight, with its top-left
            // corner at the negated offsets, so the wanted region lands at the origin. For
            // example, offsets 512 and 256 put page pixel (512, 256) at (0, 0), and anything
            // beyond the bitmap is clipped.
            pdfiumCore.renderPageBitmap(
                document!!,
                tempBitmap,
                pageIndex,
                -xInsideBitmap,
                -yInsideBitmap,
                outWidth,
                outHeight
            )
            var time = System.currentTimeMillis() - start
            AppLogger.v(
                tag,
                "renderPageBitmap.finished: $page, ${outWidth}x${outHeight};$xInsideBitmap,$yInsideBitmap; time: $time"
            )
            if (checkForCancel()) {
                // The finally block hands the borrowed bitmap back to the pool
                throw InterruptedException("3")
            }
            val canvas = Canvas(inAndOutBitmap)
            // Filling with white first makes transparent rendered pixels show as page background.
            // The temp bitmap is aligned at the origin and clipped to the caller's bitmap.
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(tempBitmap, 0f, 0f, paint)
            drawFrame(canvas, inAndOutBitmap)
            drawElapsedTime(canvas, time)
        } finally {
            ScaledBitmapPool.getInstance(context, maximumTileSize).put(tempBitmap)
        }
    }

    private fun drawElapsedTime(canvas: Canvas, time: Long) {
        // textPaint is null while DEBUG is false, which skips the timing label.
        val paint = textPaint ?: return
        val timeText = "${time}ms"
        val bounds = Rect()
        paint.getTextBounds(timeText, 0, timeText.length, bounds)
        // Putting the baseline at 10 plus the text height places the label's top about 10 px below
        // the edge.
        canvas.drawText(timeText, 10f, 10f + bounds.height(), paint)
    }

    private fun drawFrame(canvas: Canvas, bitmap: Bitmap) {
        // The same null check skips the border while DEBUG is false.
        this.borderPaint ?: return
        canvas.drawRect(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat(), this.borderPaint!!)
    }

    /**
     * Closes the document before its file descriptor and nulls every field, so a second call finds
     * nothing to release.
     */
    override fun close() {
        if (document != null)
            pdfiumCore?.closeDocument(document!!)
        fileDescriptor?.close()
        fileDescriptor = null
        document = null
        pdfiumCore = null
    }

    companion object {
        private val tag = PdfPageRenderer2::class.java.simpleName
        private const val DEBUG = false
    }
}
