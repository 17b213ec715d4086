package evdarix.onereader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.media.FaceDetector
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest
import kotlin.math.max
import kotlin.math.min

/**
 * Crops the image to the requested size, centred on the faces it finds (android.media.FaceDetector)
 * rather than on the middle, so a portrait cut to a banner keeps the faces.
 */
class FaceCropTransformation : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        if (toTransform.width == outWidth && toTransform.height == outHeight) return toTransform
        val scale = max(outWidth.toFloat() / toTransform.width, outHeight.toFloat() / toTransform.height)
        val center = facesCenter(toTransform) ?: PointF(toTransform.width / 2f, toTransform.height / 2f)
        // The crop window, in scaled pixels, is centred on the faces and kept inside the image
        val dx = clamp(center.x * scale - outWidth / 2f, toTransform.width * scale - outWidth)
        val dy = clamp(center.y * scale - outHeight / 2f, toTransform.height * scale - outHeight)
        val result = pool.get(outWidth, outHeight, toTransform.config ?: Bitmap.Config.ARGB_8888)
        val matrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(-dx, -dy)
        }
        Canvas(result).drawBitmap(toTransform, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        return result
    }

    private fun clamp(value: Float, maximum: Float) = min(max(value, 0f), max(maximum, 0f))

    /** The middle of the faces found, or null when there is none. The detector needs an even width. */
    private fun facesCenter(bitmap: Bitmap): PointF? {
        val width = bitmap.width and 1.inv()
        if (width <= 0) return null
        val copy = Bitmap.createBitmap(bitmap, 0, 0, width, bitmap.height).copy(Bitmap.Config.RGB_565, false) ?: return null
        val faces = arrayOfNulls<FaceDetector.Face>(MAX_FACES)
        val found = runCatching { FaceDetector(width, copy.height, MAX_FACES).findFaces(copy, faces) }.getOrDefault(0)
        if (found <= 0) return null
        val points = faces.take(found).filterNotNull().map { face -> PointF().also { face.getMidPoint(it) } }
        return PointF(points.map { it.x }.average().toFloat(), points.map { it.y }.average().toFloat())
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID.toByteArray(Charsets.UTF_8))
    }

    override fun equals(other: Any?): Boolean = other is FaceCropTransformation

    override fun hashCode(): Int = ID.hashCode()

    companion object {
        private const val ID = "evdarix.onereader.FaceCropTransformation"
        private const val MAX_FACES = 4
    }
}
