/*
 * Collects issue metadata and a page list from a SAX parse of an XML document. The handler keeps a
 * count of open elements per name, raised in startElement and lowered in endElement, and every
 * callback checks those counts to know where it is. Text inside a document element fills the
 * metadata fields, while page elements inside a data element, with their ldpage, hdpage and
 * thumbnail children, build Page objects. The results are final only after endDocument, which
 * reverses the pages when a navigation element asked for reverse direction.
 */
package com.evdarix.reader

import com.evdarix.onereader.data.product.PageDirection
import java.util.Hashtable
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

internal class XmlPdfMaterialParser : DefaultHandler() {
    var title: String? = null
    var issueYear: Int? = null
    var issueMonth: Int? = null
    var issueDay: Int? = null
    var isPreview: Boolean? = null
    var pageNumberAd: Int? = null
    var navigationDirection: PageDirection? = null
    private var keySrc: String? = null
    /**
     * Set once a title element closes after some text was read, so any later title text is
     * ignored.
     */
    private var titleComplete = false
    private var currentPage: Page? = null
    /**
     * Pages in the order their page elements open, reversed at the end of the document for
     * right-to-left navigation.
     */
    var mPages: ArrayList<Page> = arrayListOf()
    /**
     * Number of currently open elements for each local name; a name is removed when its last
     * element closes, so an absent name means zero.
     */
    private val elementCounts = Hashtable<String, Int>()

    /**
     * Map that associates the page id with the path that references the page interactive boxes.
     */
    val boxesPath: MutableMap<Int, String> = mutableMapOf()

    /**
     * Strips the fragment from a page URL, so that `file:///data/xxx/country.xml#1`
     * becomes `file:///data/xxx/country.xml`.
     */
    private fun stripFragment(path: String?): String {
        if (path == null) {
            throw NullPointerException("hd Src Page not valid")
        }
        return if (path.contains("#")) {
            (path.substring(0, path.indexOf('#')))
        } else {
            path
        }
    }

    /**
     * Reads the page number from the fragment of a page URL, e.g. `2` for
     * `file:///data/xxx/country.xml#2`. Defaults to 1.
     */
    private fun parsePageNumber(path: String?): Int {
        if (path == null) {
            return 1
        }
        try {
            // Everything after the first '#' must parse as a whole number, so an empty or
            // non-numeric fragment such as `#a` falls back to 1.
            val index = path.indexOf('#')
            if (index >= 0) {
                val numberPart = path.substring(index + 1, path.length)
                return numberPart.toInt()
            }
        } catch (e: NumberFormatException) {
            return 1
        }

        return 1
    }

    private fun getElementCount(name: String): Int {
        return if (elementCounts.containsKey(name)) {
            elementCounts[name]!!
        } else {
            0
        }
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        // Text counts only while exactly one document element is open, and the first open field in
        // the chain below takes it.
        if (getElementCount("document") == 1) {
            val value = String(ch).substring(start, start + length)

            if (getElementCount("title") == 1) {
                // Joins the chunks of the first title, so a second title never overwrites it.
                if (!titleComplete) title = (title ?: "") + value
            } else if (getElementCount("pagenumberad") == 1) {
                // Unlike the month and day, a non-numeric year or ad page number throws
                // NumberFormatException out of the parse.
                pageNumberAd = value.toInt()
            } else if (getElementCount("issueyear") == 1) {
                issueYear = value.toInt()
            } else if (getElementCount("issuemonth") == 1) {
                // An unreadable month becomes 0, while an unreadable day below becomes 1.
                issueMonth = try {
                    value.toInt()
                } catch (e: NumberFormatException) {
                    0
                }
            } else if (getElementCount("issueday") == 1) {
                issueDay = try {
                    value.toInt()
                } catch (e: NumberFormatException) {
                    1
                }
            } else if (getElementCount("key src") == 1) {
                keySrc = value
            } else if (getElementCount("ispreview") == 1) {
                isPreview = (value.toInt() == 1)
            }
        }
    }

    override fun endDocument() {
        // Runs once after parsing, so mPages has its final order only after the parse ends.
        if (this.navigationDirection == PageDirection.RIGHT_TO_LEFT) {
            mPages.reverse()
        }
    }

    override fun endElement(namespaceURI: String?, localName: String, qName: String?) {
        // Requiring a non-null title means an empty first title does not lock out a later one.
        if (localName == "title" && title != null) titleComplete = true
        if (elementCounts.containsKey(localName)) {
            val count = elementCounts[localName]!!
            // Removing the entry at one keeps getElementCount at zero after the last matching
            // close.
            if (count <= 1) {
                elementCounts.remove(localName)
            } else {
                elementCounts[localName] = elementCounts[localName]!!.minus(1)
            }
        }
    }

    override fun startElement(
        namespaceURI: String?,
        localName: String,
        qName: String?,
        atts: Attributes,
    ) {
        val count = if (elementCounts.containsKey(localName)) {
            elementCounts[localName]!! + 1
        } else {
            1
        }

        elementCounts.put(localName, count)

        // Pages are read only inside a single data element, and while one is open the document
        // branch below is skipped, so a navigation element inside data has no effect.
        if (getElementCount("data") == 1) {
            if (localName == "page") {
                // A missing or non-numeric id, width or height throws and stops the parse.
                val id = atts.getValue("", "id").toInt()
                val width = atts.getValue("", "width").toInt()
                val height = atts.getValue("", "height").toInt()
                currentPage = Page(id, width, height)

                // The boxes attribute is looked up by qualified name, while the others use an
                // empty namespace and the local name.
                atts.getValue("boxes")?.let {
                    boxesPath[id] = it
                }

                mPages.add(currentPage!!)
                return
            }

            // Children attach to the latest page only while exactly one page element is open, so
            // they are ignored once it closes.
            if (currentPage != null && getElementCount("page") == 1) {
                if (localName == "ldpage") {
                    currentPage!!.ldPageSrc = atts.getValue("", "src")
                } else if (localName == "hdpage") {
                    val path = atts.getValue("", "src")
                    currentPage!!.hdPage = HdPage(
                        this.stripFragment(path),
                        this.parsePageNumber(path),
                        atts.getValue("", "encrypted")?.let { it == "1" || it == "true" } ?: false,
                    )
                } else if (localName == "thumbnail") {
                    currentPage!!.thumbnailSrc = atts.getValue("", "src")
                }
            }
        } else if (getElementCount("document") == 1) {
            if (localName.equals("navigation")) {
                val direction = atts.getValue("", "direction")
                if (direction != null && direction == "reverse") {
                    navigationDirection = PageDirection.RIGHT_TO_LEFT
                }
            }
        }
    }
}
