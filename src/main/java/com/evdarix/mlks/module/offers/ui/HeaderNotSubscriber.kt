/*
 * Draws a header of two string resources in one Row, 4dp apart: a bold title and then a light
 * subtitle. Both use the same 20sp size and line height, and the same color, which is read from
 * the colors parameter (mainColor only). That parameter defaults to HeaderNotSubscriberDefaults.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evdarix.mlks.R

@Composable
fun HeaderNotSubscriber(
    colors: HeaderNotSubscriberColors = HeaderNotSubscriberDefaults.headerNotSubscriberColors()
) {
    val headerTitle: String = stringResource(R.string.subscription_billing_header_title)
    val headerSubtitle: String = stringResource(R.string.subscription_billing_header_subtitle)

    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Because both texts use alignByBaseline, that rule replaces the Row's Top alignment for
        // them, so the bold and light runs share one baseline. Turning off includeFontPadding
        // removes the platform's extra font padding above and below the glyphs.
        Text(
            text = headerTitle,
            modifier = Modifier.alignByBaseline(),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 20.sp,
            color = colors.mainColor,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )
        Text(
            text = headerSubtitle,
            modifier = Modifier.alignByBaseline(),
            fontSize = 20.sp,
            fontWeight = FontWeight.Light,
            lineHeight = 20.sp,
            color = colors.mainColor,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
        )
    }
}
