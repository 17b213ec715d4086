/*
 * Writes a stream into this file, closing only the output side, and opens an existing path
 * read-only, returning null when the file is missing.
 */
package evdarix.onereader

import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

fun File.copyStreamToFile(inputStream: InputStream) {
    FileOutputStream(this).use { outputStream -> inputStream.copyTo(outputStream) }
}

fun openFileDescriptor(filePath: String): ParcelFileDescriptor? =
    File(filePath).takeIf { it.exists() }?.let {
        ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_ONLY)
    }
