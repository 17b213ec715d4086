package com.evdarix.reader

/**
 * A page of material.xml: its id and size, with the sources its child elements give.
 */
internal class Page(val id: Int, val width: Int, val height: Int) {
    var ldPageSrc: String? = null
    var hdPage: HdPage? = null
    var thumbnailSrc: String? = null
}

/**
 * The PDF of a page: file relative to the product, 1-based page inside it, and whether it is
 * encrypted.
 */
internal data class HdPage(val src: String, val pageNumber: Int, val isEncrypted: Boolean)
