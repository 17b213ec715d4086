package com.evdarix.mlks.models

import androidx.annotation.DrawableRes

/**
 * One selling point shown under the offers: an icon, a title (also the item's list key) and a
 * description.
 */
data class KSOffersMarketingItem(
    @DrawableRes val iconRes: Int,
    val titleText: String,
    val descriptionText: String,
)
