package evdarix.onereader

import android.content.Context
import com.evdarix.onereader.data.product.HTMLBox
import com.evdarix.onereader.utils.AppLogger
import com.evdarix.onereader.utils.runOnBGThread
import com.evdarix.onereader.utils.runOnUiThread
import java.io.File
import java.util.zip.ZipFile

/**
 * Unpacks the zip archive of an HTML box into the cache (once per archive) and answers, on the
 * main thread, its index page, or null when the archive or its index can't be read.
 */
class HtmlArchiveLoader(context: Context) {

    private val cacheDir = File(context.applicationContext.cacheDir, "html")

    fun loadHtml(box: HTMLBox, completion: (File?) -> Unit) {
        runOnBGThread {
            val index = runCatching { unpack(box) }
                .onFailure { AppLogger.e(TAG, "HTML archive ${box.htmlZipFilePath} could not be read", it) }
                .getOrNull()
            runOnUiThread { completion(index) }
        }
    }

    private fun unpack(box: HTMLBox): File? {
        val archive = File(box.htmlZipFilePath)
        // Named after the archive's whole path, so two issues' archives of the same name don't share a folder
        val name = archive.nameWithoutExtension + "-" + Integer.toHexString(archive.absolutePath.hashCode())
        val target = File(cacheDir, name)
        if (!target.isDirectory) {
            val partial = File(cacheDir, "$name.part").apply { deleteRecursively() }
            ZipFile(archive).use { zip ->
                zip.entries().asSequence().forEach { entry ->
                    val file = File(partial, entry.name)
                    // Entries may not leave the target folder
                    if (!file.canonicalPath.startsWith(partial.canonicalPath + File.separator)) return@forEach
                    if (entry.isDirectory) {
                        file.mkdirs()
                    } else {
                        file.parentFile?.mkdirs()
                        zip.getInputStream(entry).use { input -> file.outputStream().use { input.copyTo(it) } }
                    }
                }
            }
            partial.renameTo(target)
        }
        return File(target, box.indexPath ?: "index.html").takeIf { it.isFile }
    }

    companion object {
        private val TAG = HtmlArchiveLoader::class.java.simpleName
    }
}
