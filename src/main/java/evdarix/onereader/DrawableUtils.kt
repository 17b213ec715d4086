/*
 * Tells whether a drawable's bitmap differs from a bitmap obtained from the ScaledBitmapPool
 * instance for the same width.
 */
package evdarix.onereader

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

internal abstract class DrawableUtils {
    companion object{
        internal fun hasBitmapChanged(bitmap: Drawable?, context: Context): Boolean {
            val newBitmapDrawable = bitmap as? BitmapDrawable
            if (newBitmapDrawable != null) {
                // The pooled bitmap is compared with sameAs and then put back; null or non-bitmap
                // drawables count as unchanged.
                val yCache = ScaledBitmapPool.getInstance(context, newBitmapDrawable.bitmap.width)

                val oldDrawable = yCache.obtainBitmap();

                val equals = oldDrawable.sameAs(newBitmapDrawable.bitmap)

                yCache.put(oldDrawable)
                return !equals
            }

            return false
        }
    }
}
