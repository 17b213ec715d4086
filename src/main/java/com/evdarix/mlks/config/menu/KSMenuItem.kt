package com.evdarix.mlks.config.menu

/**
 * One menu entry as the configuration declares it. The order is the item's index (menus are sorted
 * by it), argumentsUrl its extra, title and icon its resource ids (null: the menu's default).
 */
class KSMenuItem(
    val type: KSMenuTypeItem,
    order: Int,
    argumentsUrl: String? = null,
    title: Int? = null,
    icon: Int? = null,
    selectable: Boolean = true
) {
    var index: Int = order
    var extra: String? = argumentsUrl
    var titleResId: Int? = title
    var iconResId: Int? = icon
    var isSelectable: Boolean = selectable
}
