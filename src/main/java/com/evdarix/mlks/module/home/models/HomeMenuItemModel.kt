package com.evdarix.mlks.module.home.models

import com.evdarix.mlks.config.menu.KSMenuTypeItem

/**
 * A menu entry as the home screen shows it, with its title and icon resolved.
 */
data class HomeMenuItemModel(
    val type: KSMenuTypeItem,
    val index: Int,
    val titleResId: Int,
    val iconResId: Int,
    val extra: String?,
    val isSelectable: Boolean
)
