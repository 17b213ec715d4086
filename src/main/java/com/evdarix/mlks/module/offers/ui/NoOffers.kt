/*
 * Centres one message, read from the offers_noOffers_text string resource, in whatever space the
 * caller's modifier gives, padded by 24 dp and coloured by NoOffersColors.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdarix.mlks.R

/** Shown in place of the list when the store gives no offer. */
@Composable
fun NoOffers(
    modifier: Modifier = Modifier,
    colors: NoOffersColors = NoOffersDefaults.noOffersColors()
) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The Box only centres the text block, so TextAlign.Center is what keeps each line centred
        // when the message wraps.
        Text(
            text = stringResource(R.string.offers_noOffers_text),
            modifier = Modifier.padding(24.dp),
            color = colors.messageColor,
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )
    }
}
