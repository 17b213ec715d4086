package com.evdarix.reader.boxes.converter

import android.net.MailTo
import android.net.Uri
import com.evdarix.foundation.Product
import com.evdarix.onereader.data.product.ArticleBox
import com.evdarix.onereader.data.product.AudioBox
import com.evdarix.onereader.data.product.Box
import com.evdarix.onereader.data.product.BoxIcon
import com.evdarix.onereader.data.product.ExternalLinkBox
import com.evdarix.onereader.data.product.HTMLBox
import com.evdarix.onereader.data.product.IconBox
import com.evdarix.onereader.data.product.InternalLinkBox
import com.evdarix.onereader.data.product.InternalVideoBox
import com.evdarix.onereader.data.product.MailLinkBox
import com.evdarix.onereader.data.product.SlideShowBox
import com.evdarix.onereader.data.product.SlideShowImage
import com.evdarix.onereader.data.session.ReaderSettings
import com.evdarix.reader.boxes.Plist
import com.evdarix.reader.summary.Summary
import com.evdarix.reader.toReaderArticle
import java.io.File

/**
 * Turns a plain box of the boxes file into the box of its type, from the entry's data. A null
 * result drops the box.
 */

/** Data: the mid of a summary article. Without a summary, or for an unknown mid, the box is dropped. */
class ArticleBoxConverter(private val settings: ReaderSettings, private val summary: Summary?) {
    fun convert(box: Box, mid: String): Box? =
        summary?.articles?.firstOrNull { it.mid == mid }
            ?.let { ArticleBox(box.frame, box.icon, it.toReaderArticle(settings)) }
}

/** Data: the target page number. */
class InternalLinkBoxConverter {
    fun convert(box: Box, page: Int): Box = InternalLinkBox(box.frame, box.icon, page)
}

/** Data: a mailto: URI; to, cc and bcc may each list several addresses, comma-separated. */
class MailLinkBoxConverter {
    fun convert(box: Box, data: String): Box? {
        if (!MailTo.isMailTo(data)) return null
        val mailTo = MailTo.parse(data)
        return MailLinkBox(box.frame, box.icon, addresses(mailTo.to), addresses(mailTo.cc), addresses(mailTo.headers["bcc"]), mailTo.subject, mailTo.body)
    }

    private fun addresses(list: String?): Array<String>? =
        list?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toTypedArray()
}

/** Data: the URL to open. */
class ExternalLinkBoxConverter {
    fun convert(box: Box, url: String): Box = ExternalLinkBox(box.frame, box.icon, url)
}

/**
 * A media source: a URL with a scheme as it is, else a file of the product.
 */
internal fun Product.resolve(src: String): Uri =
    Uri.parse(src).takeIf { it.scheme != null } ?: Uri.fromFile(File(uri.path, src))

/** Data: the video's file (in the product) or URL. */
class VideoBoxConverter(private val product: Product) {
    fun convert(box: Box, src: String): Box = InternalVideoBox(box.frame, box.icon, product.resolve(src))
}

/** Data: the audio's file (in the product) or URL. */
class AudioBoxConverter(private val product: Product) {
    fun convert(box: Box, src: String): Box = AudioBox(box.frame, box.icon, product.resolve(src))
}

/** Data: (zip archive in the product, index page inside it). */
class HTMLBoxConverter(private val product: Product) {
    fun convert(box: Box, data: Pair<*, *>): Box? {
        val archive = data.first as? String ?: return null
        return HTMLBox(box.frame, box.icon, File(product.uri.path, archive).path, data.second as? String)
    }
}

/**
 * Data: a plist of the product, a dict with `title`, `description` and `images`, an array of dicts
 * with `src` (file of the product or URL) and `caption`.
 */
class SlideShowBoxConverter(private val product: Product) {
    fun convert(box: Box, path: String): Box? {
        val dict = Plist.load(File(product.uri.path, path)) as? Map<*, *> ?: return null
        val images = (dict["images"] as? List<*>).orEmpty().mapNotNull { it as? Map<*, *> }.map {
            SlideShowImage((it["src"] as? String)?.let { src -> product.resolve(src).toString() }, it["caption"] as? String)
        }
        return SlideShowBox(box.frame, box.icon, dict["title"] as? String, dict["description"] as? String, images)
    }
}

/** Data: an optional image file of the product, drawn instead of the box's icon image. */
class IconBoxConverter(private val product: Product) {
    fun convert(box: Box, src: String?): Box {
        val icon = box.icon ?: BoxIcon(box.frame.width, box.frame.height, 0f, 0f)
        return IconBox(box.frame, src?.let { icon.copy(iconUri = Uri.fromFile(File(product.uri.path, it))) } ?: icon)
    }
}
