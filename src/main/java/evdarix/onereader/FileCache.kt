package evdarix.onereader

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Size
import com.evdarix.onereader.repository.BaseListener
import java.io.File
import java.io.InputStream

/**
 * The reader's cache folder for page PDFs, and the decoding of page images.
 */
interface FileCache {
    fun close()

    fun getFile(filename: String): File

    /** Writes [inputStream] (then closed) to the cache file [filename]; answers that file. */
    fun storePdf(inputStream: InputStream, filename: String, listener: BaseListener<in File>)

    /** Decodes the image file [uri], at [size] when given. */
    fun loadImage(context: Context, uri: Uri, size: Size?, listener: BaseListener<in Bitmap>)
}
