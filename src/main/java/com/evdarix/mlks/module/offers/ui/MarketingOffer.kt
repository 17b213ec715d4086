/*
 * Draws one marketing selling point as a horizontal row: a 40 dp icon tinted with the primary
 * colour, beside a column holding a bold title and a smaller description in the secondary colour.
 * The item supplies the icon resource and both texts. The colours come from MarketingOfferColors,
 * by default from MarketingOfferDefaults.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdarix.mlks.models.KSOffersMarketingItem

/** One selling point under the offers: its icon, then its title and description. */
@Composable
fun MarketingOffer(
    marketingOfferItem: KSOffersMarketingItem,
    modifier: Modifier = Modifier,
    colors: MarketingOfferColors = MarketingOfferDefaults.marketingOfferColors()
) {
    // The caller's modifier comes before the fixed 26 by 12 dp padding, so any padding or size it
    // sets applies outside that inner padding.
    Row(
        modifier = modifier.padding(horizontal = 26.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative: with contentDescription null, screen readers skip it and read
        // only the two texts.
        Icon(
            painter = painterResource(marketingOfferItem.iconRes),
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = colors.primary
        )
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = marketingOfferItem.titleText,
                color = colors.primary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = marketingOfferItem.descriptionText,
                color = colors.secondary,
                fontSize = 13.sp
            )
        }
    }
}
