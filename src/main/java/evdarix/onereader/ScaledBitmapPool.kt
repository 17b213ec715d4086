/*
 * Shares one Glide LruBitmapPool of square ARGB_8888 bitmaps, sized from the bitmap pool budget
 * that Glide computes for the device. Callers take bitmaps with obtainBitmap, hand them back with
 * put, and clear drops everything pooled.
 */
package evdarix.onereader

import android.content.ComponentCallbacks2
import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator
import com.evdarix.onereader.utils.AppLogger

/**
 * Bitmap pool handing out [size] x [size] bitmaps
 */
class ScaledBitmapPool private constructor(context: Context, private val size: Int) {

    companion object {
        private val TAG = ScaledBitmapPool::class.java.simpleName

        private val DEBUG = false

        private val BITMAP_CONFIG = Bitmap.Config.ARGB_8888

        @Volatile
        private var instance: ScaledBitmapPool? = null

        /**
         * Uses double-checked creation: the first call's context and size fix the instance, and
         * the size argument on later calls is ignored.
         */
        fun getInstance(context: Context, size: Int): ScaledBitmapPool =
            instance ?: synchronized(this) {
                instance ?: ScaledBitmapPool(context, size).also { instance = it }
            }
    }

    // Ask for memory size and use it to create LRUBitmapPool
    private val poolSize = MemorySizeCalculator.Builder(context).build().bitmapPoolSize

    /**
     * Created on first use, so nothing is allocated until a bitmap is requested, returned or
     * cleared.
     */
    private val pool by lazy { LruBitmapPool(poolSize.toLong()) }

    fun obtainBitmap(): Bitmap {
        val bitmap = try {
            pool[size, size, BITMAP_CONFIG]
        } catch (e: IllegalStateException) {
            AppLogger.channel.e(TAG, "get.IllegalStateException", e)

            // On IllegalStateException the pool is trimmed as for a backgrounded app and the
            // request is retried once; a second failure propagates to the caller.
            pool.trimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)
            pool[size, size, BITMAP_CONFIG]
        }
        AppLogger.channel.d(TAG, "get($size, $size); BITMAP=$bitmap")
        return bitmap
    }

    fun put(bitmap: Bitmap) {
        if (DEBUG) {
            AppLogger.channel.d(TAG, "put(${bitmap.width}, ${bitmap.height}); BITMAP=$bitmap")
        }
        // Recycled bitmaps are dropped rather than offered to the pool.
        if (!bitmap.isRecycled) {
            try {
                pool.put(bitmap)
            } catch (e: IllegalStateException) {
                AppLogger.channel.e(TAG, "put.IllegalStateException", e)
            }
        }
    }

    fun clear() {
        if (DEBUG) {
            AppLogger.channel.d(TAG, "clear()")
        }
        pool.clearMemory()
    }

}
