package com.evdarix.onereader.data.product

/**
 * A release as the reader shows it. The issue date is shown as the toolbar subtitle.
 */
class Product(
    val title: String,
    issueDate: String?,
    pageDirection: PageDirection,
    val pages: List<Page>,
    val hasArticles: Boolean,
    val pageNumberAd: Int?,
    val logoImage: String? = null,
) {
    val subtitle: String? = issueDate
    val direction: PageDirection = pageDirection
}

/**
 * One page: its number in the release, width / height ratio and size in the material's units.
 */
data class Page(
    val number: Int,
    val ratio: Float,
    var width: Float,
    var height: Float,
) {
    constructor(number: Int, ratio: Float, width: Int, height: Int) : this(number, ratio, width.toFloat(), height.toFloat())
}

enum class PageDirection {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT
}
