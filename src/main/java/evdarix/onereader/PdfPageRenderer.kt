/*
 * Renders a PDF page into a bitmap, defaulting to no clip, no transform and display render mode.
 */
@file:JvmName("PdfPageRenderer")

package evdarix.onereader

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer

fun PdfRenderer.Page.renderPage(
    bitmap: Bitmap,
    destClip: Rect? = null,
    transform: Matrix? = null,
    renderMode: Int = PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
) {
    render(bitmap, destClip, transform, renderMode)
}
