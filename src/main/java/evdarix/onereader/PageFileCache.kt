/*
 * Keeps PDF page files in a private subdirectory of the app cache and renders them to bitmaps with
 * Glide. The directory and a .nomedia marker are created on demand before each store or clear, and
 * the directory is emptied both when the object is built and on close. storePdf replaces any
 * same-named file with the stream's bytes; loadImage decodes a file by path at an optional size.
 * Failures become CacheException subclasses and reach the listener as ReaderError values, except
 * while clearing, where they are only logged.
 */
package evdarix.onereader

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Size
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evdarix.onereader.data.error.ReaderError
import com.evdarix.onereader.repository.BaseListener
import com.evdarix.onereader.utils.AppLogger
import java.io.File
import java.io.IOException
import java.io.InputStream

class PageFileCache(context: Context) : FileCache {
    private val cacheDir: File = File(
        context.cacheDir,
        "d5de27cf248f963c6be4904d"
    )

    companion object {
        private val TAG: String = PageFileCache::class.java.simpleName
        // Filters that skip the .nomedia marker file
        fun acceptDeletable(file: File, name: String) = name != ".nomedia"
        fun acceptListable(file: File, name: String) = name != ".nomedia"
    }

    init {
        // Empties whatever is already in the directory before this instance stores any page.
        clearCache(
            clearMethod = "init"
        )
    }

    private fun ensureCacheDirectory() {
        try {
            if (!cacheDir.exists() && !cacheDir.mkdirs())
                throw CacheException.CacheDirectoryException.wrap()

            // A .nomedia file keeps Android media scanners from indexing the page files.
            val nomedia = File(cacheDir, ".nomedia")
            if (!nomedia.exists() && !nomedia.createNewFile())
                throw CacheException.CacheDirectoryException.wrap()
        } catch (error: Throwable) {
            // wrap passes an existing CacheDirectoryException through unchanged, so the two throws
            // above are not wrapped twice; any other error, such as a SecurityException, becomes
            // the cause.
            throw CacheException.CacheDirectoryException.wrap(error)
        }
    }

    override fun close() {
        clearCache(
            clearMethod = "close"
        )
    }

    /**
     * Synchronized on the instance, so two clears never run their deletions at the same time.
     */
    @Synchronized
    private fun clearCache(clearMethod: String) {
        try {
            ensureCacheDirectory()
            // delete every entry except the .nomedia marker
            cacheDir.listFiles { file, name ->
                acceptDeletable(file, name)
            }?.forEach {
                AppLogger.v(TAG, "Deleting from $clearMethod: ${it.name}")
                // A failed delete throws out of forEach, leaving the remaining entries in place;
                // File.delete also fails on a non-empty subdirectory.
                val success = it.delete()
                if (!success)
                    throw CacheException.CacheDeleteException.wrap()
            }
            AppLogger.v(
                TAG,
                "Remaining from $clearMethod: ${
                    cacheDir.listFiles { file, name -> acceptListable(file, name) }?.map {
                        it.name
                    }
                }"
            )
        } catch (error: Throwable) {
            // A CacheDirectoryException from ensureCacheDirectory becomes the cause of a
            // CacheDeleteException here; nothing is rethrown, so init and close never fail.
            val cacheEx = CacheException.CacheDeleteException.wrap(error)
            AppLogger.e(
                TAG,
                cacheEx.message ?: cacheEx::class.java.simpleName,
                cacheEx
            )
        }
    }

    /**
     * Only builds the path; it neither creates the directory nor checks that the file exists.
     */
    override fun getFile(filename: String): File = File(cacheDir, filename)

    override fun storePdf(
        inputStream: InputStream,
        filename: String,
        listener: BaseListener<in File>
    ) {
        try {
            ensureCacheDirectory()

            val pageFile = File(cacheDir, filename)
            inputStream.use {
                AppLogger.v(
                    TAG,
                    "Will delete existing: ${pageFile.exists()}; ${pageFile.name}"
                )
                // The old file must go first because createNewFile returns false when the file
                // already exists, which would fail the store.
                if (pageFile.exists()) {
                    val deleted = pageFile.delete()
                    if (!deleted)
                        throw CacheException.PageFileException.wrap(
                            message = "Existing file could not be deleted",
                            error = null
                        )
                }

                val success = pageFile.createNewFile()
                if (!success)
                    throw CacheException.PageFileException.wrap()

                pageFile.copyStreamToFile(inputStream)
            }
            AppLogger.v(
                TAG,
                "File written: ${pageFile.exists()}; ${pageFile.name}"
            )
            listener.onSuccessListener(pageFile)
        } catch (error: Throwable) {
            // A PageFileException thrown above keeps its own message, such as the failed-delete
            // text; anything else gets the default text with the error as cause, so message is set
            // either way.
            val pdfEx = CacheException.PageFileException.wrap(
                message = null,
                error = error
            )
            listener.onFailure(
                ReaderError.IssueError.PagePDFRenderError(
                    pdfEx.message!!,
                    pdfEx
                )
            )
        }
    }

    override fun loadImage(
        context: Context,
        uri: Uri,
        size: Size?,
        listener: BaseListener<in Bitmap>
    ) {
        try {
            // Glide's disk and memory caches are off, so each render decodes the file as it is on
            // disk now, even after storePdf replaced it.
            val request = Glide.with(context)
                .asBitmap()
                .load(uri.path)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)

            // With no size, submit() asks for the original dimensions; otherwise override requests
            // the given size, e.g. Size(1080, 1920) asks for 1080 by 1920.
            if (size == null)
                // The FutureTarget returned by submit is not kept; the result reaches the caller
                // only through BitmapLoadListener.
                request.addListener(
                    BitmapLoadListener(
                        listener = listener
                    )
                ).submit()
            else
                request.override(
                    size.width,
                    size.height
                ).addListener(
                    BitmapLoadListener(
                        listener = listener
                    )
                ).submit()
        } catch (error: Throwable) {
            // This catch only sees errors thrown while building or submitting the request; decode
            // failures arrive later through BitmapLoadListener.onLoadFailed.
            val glideEx = CacheException.ImageRenderException.wrap(error = error)
            listener.onFailure(
                ReaderError.IssueError.PageImageRenderError(
                    glideEx.message!!,
                    glideEx
                )
            )
        }
    }

    /**
     * Each subclass's wrap returns its argument unchanged when it is already that subclass, and
     * otherwise builds a new instance with a default message and the argument as cause, so
     * repeated wrapping never nests the same type.
     */
    sealed class CacheException(message: String?, error: Throwable?) : IOException(message, error) {
        class PageFileException(message: String?, error: Throwable?) :
            CacheException(message, error) {
            companion object {
                fun wrap(message: String? = null, error: Throwable? = null): PageFileException {
                    if (error is PageFileException)
                        return error
                    return PageFileException(message ?: "Page file could not be created", error)
                }
            }
        }

        class CacheDeleteException(message: String?, error: Throwable?) :
            CacheException(message, error) {
            companion object {
                fun wrap(error: Throwable? = null): CacheDeleteException {
                    if (error is CacheDeleteException)
                        return error
                    return CacheDeleteException("Cache could not be created", error)
                }
            }
        }

        class CacheDirectoryException(message: String?, error: Throwable?) :
            CacheException(message, error) {
            companion object {
                fun wrap(error: Throwable? = null): CacheDirectoryException {
                    if (error is CacheDirectoryException)
                        return error
                    return CacheDirectoryException("Cache could not be created", error)
                }
            }
        }

        class ImageRenderException(message: String?, error: Throwable?) :
            CacheException(message, error) {
            companion object {
                fun wrap(message: String? = null, error: Throwable? = null): ImageRenderException {
                    if (error is ImageRenderException)
                        return error
                    return ImageRenderException(message ?: "Image could not be loaded", error)
                }
            }
        }
    }
}
