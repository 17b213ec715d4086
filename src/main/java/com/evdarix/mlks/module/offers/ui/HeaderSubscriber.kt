/*
 * Shows one light 20sp line of text whose wording comes from a plural resource picked by quantity,
 * colored by HeaderSubscriberColors.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.annotation.PluralsRes
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun HeaderSubscriber(
    @PluralsRes pluralRes: Int,
    quantity: Int,
    colors: HeaderSubscriberColors = HeaderSubscriberDefaults.headerSubscriberColors()
) {
    // Quantity is passed twice, once as count to choose the plural form and once as the format
    // argument; a resource "%d offers" with quantity 3 gives "3 offers".
    val headerText: String = pluralStringResource(id = pluralRes, count = quantity, quantity)

    Text(
        text = headerText,
        fontSize = 20.sp,
        fontWeight = FontWeight.Light,
        lineHeight = 20.sp,
        color = colors.mainColor
    )
}
