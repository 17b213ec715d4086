package com.evdarix.reader.boxes

import android.net.Uri
import com.evdarix.foundation.Product
import com.evdarix.onereader.data.product.Box
import com.evdarix.onereader.data.product.BoxFrame
import com.evdarix.onereader.data.product.BoxIcon
import com.evdarix.onereader.data.product.BoxType
import com.evdarix.onereader.data.product.ColumnBox
import com.evdarix.reader.boxes.xmlwise.XmlParseException
import java.io.File

/**
 * Reads the boxes file of a page (a plist, path relative to the product): an array of dicts with
 * `type` (a [BoxType] name, any case), the frame `x`, `y`, `width`, `height` as page fractions, an
 * optional `icon` dict (same frame keys, plus `src`) and the type's `data` (a string, or for HTML a
 * dict with `archive` and `index`, handed on as a Pair). Each plain box goes through [convert];
 * boxes it turns to null, and entries of unknown type, are left out.
 */
class BoxesParser(
    private val product: Product,
    path: String,
    private val convert: (Box, Any?) -> Box?,
) {

    val boxes: List<Box> = parse(File(product.uri.path, path))

    private fun parse(file: File): List<Box> {
        val root = Plist.load(file) as? List<*> ?: throw XmlParseException("No box array in ${file.path}")
        return root.mapNotNull { entry ->
            val dict = entry as? Map<*, *> ?: throw XmlParseException("Box entry is not a dict")
            val type = (dict["type"] as? String)
                ?.let { name -> BoxType.entries.firstOrNull { it.name.equals(name, ignoreCase = true) } }
                ?: return@mapNotNull null
            val box = ColumnBox(type, frameOf(dict), (dict["icon"] as? Map<*, *>)?.let { iconOf(it) })
            convert(box, dataOf(dict["data"]))
        }
    }

    private fun number(dict: Map<*, *>, key: String): Float =
        (dict[key] as? Number)?.toFloat() ?: throw XmlParseException("Box has no $key")

    private fun frameOf(dict: Map<*, *>) =
        BoxFrame(number(dict, "x"), number(dict, "y"), number(dict, "width"), number(dict, "height"))

    private fun iconOf(dict: Map<*, *>) = BoxIcon(
        number(dict, "width"),
        number(dict, "height"),
        number(dict, "x"),
        number(dict, "y"),
        (dict["src"] as? String)?.let { Uri.fromFile(File(product.uri.path, it)) },
    )

    private fun dataOf(data: Any?): Any? = when (data) {
        is Map<*, *> -> data["archive"] to data["index"]
        else -> data
    }
}
