/*
 * Renders a caption above a horizontal row of fixed-width title cover cards, showing as many as
 * the measured row width holds and giving the last slot to a "+N" card when titles overflow. The
 * row's onSizeChanged writes its pixel width into remembered state, which triggers recomposition
 * with a recalculated slot count. Until that first measurement, the width is assumed to be two
 * card widths. Each title string is handed to Image. The previews set useGlide to false before
 * rendering.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdarix.mlks.R

/**
 * Takes title strings, not loaded images. With an empty list it shows only the caption, because no
 * covers are taken and the hidden count clamps to zero.
 */
@Composable
fun OfferTitles(
    includedTitles: List<String>,
    modifier: Modifier = Modifier,
    colors: OfferTitlesColors = OfferTitlesDefaults.offerTitlesColors()
) {
    val density = LocalDensity.current
    // The card width in pixels is truncated to an Int so slot division stays integral; at density
    // 2.0 the 53 dp card becomes 106 px.
    val cardWidthPx = with(density) { 53.dp.toPx().toInt() }
    // Remembered without keys, so it survives recompositions. Before any measurement it allows
    // exactly two slots, which can briefly show a different split than the final layout.
    var measuredWidth by remember { mutableStateOf(2 * cardWidthPx) }

    // définition initiale du nombre de titres
    val widthPx = measuredWidth
    // Integer division floors the slot count; a 636 px row with 106 px cards gives 6 slots, and a
    // 700 px row also gives 6.
    val visibilityTitleCount = widthPx / (cardWidthPx)
    val titlesOverCount = includedTitles.size - visibilityTitleCount
    var visibleTitleCount = visibilityTitleCount
    // Clamped so a short list never reports a negative overflow.
    var hiddenTitleCount = maxOf(titlesOverCount, 0)

    // on retire 1 à la quantité de titles visible pour afficher le bloc too many title
    if(hiddenTitleCount > 0) {
        // One slot is given up to the "+N" card, so the displaced title joins the hidden count.
        // With 8 titles and 6 slots, overflow is 2, which becomes 5 covers plus "+3", filling all
        // 6 slots.
        visibleTitleCount--
        hiddenTitleCount++
    }
    // If the row measures under one card wide while titles overflow, visibleTitleCount drops to
    // -1. The clamp keeps take from receiving a negative count, which would throw
    // IllegalArgumentException.
    val visibleTitles = includedTitles.take(maxOf(visibleTitleCount, 0))

    // affichage d'une colonne wrappant le contenu
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // affichage du libellé au dessus des images wrappées dans la card
        Text(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 6.dp),
            text = stringResource(R.string.subscription_billing_included_titles),
            color = colors.primaryColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 10.sp
        )

        // affichage de la row contenant les cards des titres
        Row(
            modifier = Modifier
                .padding(vertical = 2.dp)
                .fillMaxWidth()
                .wrapContentHeight()
                .onSizeChanged { measuredWidth = it.width },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // card affichant les images des titres dans la card padd
            visibleTitles.forEach {
                // The width is converted back from the truncated pixel value, so each card matches
                // the slot size used in the division. Height follows from the aspect ratio, and
                // the padding sits inside that width, shrinking the card surface rather than the
                // slot.
                ElevatedCard(
                    modifier = Modifier
                        .width(density.run {cardWidthPx.toDp()})
                        .aspectRatio(0.7826087f)
                        .padding(4.dp),
                    shape = RoundedCornerShape(2.dp),
                    elevation = CardDefaults.elevatedCardElevation(defaultElevation = 2.dp),
                    colors = CardDefaults.elevatedCardColors(containerColor = Color.White),
                ) {
                    // Each cover string is passed straight to Image, with an inner padding inset
                    // from the card edge.
                    Image(
                        it,
                        Modifier
                            .padding(4.dp)
                            .fillMaxSize()
                    )
                }
            }

            // si il y a un nombre de titres restant supérieur à 0 on affiche une card spécifique contenant le nombre de titres restant
            if(hiddenTitleCount > 0) {
                // Uses the same width, ratio, padding, shape and elevation as the cover cards, so
                // the overflow card occupies exactly one slot.
                ElevatedCard(
                    modifier = Modifier
                        .width(density.run {cardWidthPx.toDp()})
                        .aspectRatio(0.7826087f)
                        .padding(4.dp),
                    shape = RoundedCornerShape(2.dp),
                    elevation = CardDefaults.elevatedCardElevation(defaultElevation = 2.dp),
                    colors = CardDefaults.elevatedCardColors(containerColor = Color.White),
                ) {
                    Box(
                        modifier = Modifier
                            .padding(4.dp)
                            .background(Color(0xFFF9FAFA))
                            .fillMaxSize(),
                        contentAlignment = Alignment.Center) {
                        // The number already includes the title displaced to make room for this
                        // card.
                        Text(
                            text = "+$hiddenTitleCount",
                            color = Color(0xFF5D6B79),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 15.sp
                        )
                    }
                }
            }
        }
    }
}

/******************************************************************************/
/* Preview Composables                                                        */
/******************************************************************************/
@Preview(showBackground = true, widthDp = 320)
@Composable
fun OfferTitlesViewPreview() {
    // désactivation de Glide pour la preview
    useGlide = false

    // rendu du composable
    val titles = listOf(
        "https://static.covers.example/thumbnail/title/3e57a1ed-28c2-41e4-9265-8de246eae2c2/front/catalog-cover-thumbnail.jpeg",
        "https://static.covers.example/thumbnail/title/f86a43f0-401c-4f49-9bc8-7329de1cc780/front/catalog-cover-thumbnail.jpeg",
    )

    // At density 1 a 320 dp row gives 320 / 53 = 6 slots, so both titles show with no overflow
    // card.
    MaterialTheme {
        OfferTitles(modifier = Modifier.fillMaxWidth(), includedTitles = titles)
    }
}

@Preview(showBackground = true, widthDp = 320)
@Composable
fun OfferTitlesViewMaxPreview() {
    // désactivation de Glide pour la preview
    useGlide = false
    // rendu du composable
    val titles = listOf(
        "https://static.covers.example/thumbnail/title/3e57a1ed-28c2-41e4-9265-8de246eae2c2/front/catalog-cover-thumbnail.jpeg",
        "https://static.covers.example/thumbnail/title/f86a43f0-401c-4f49-9bc8-7329de1cc780/front/catalog-cover-thumbnail.jpeg",
        "https://static.covers.example/thumbnail/title/f86a43f0-401c-4f49-9bc8-7329de1cc780/front/catalog-cover-thumbnail.jpeg",
        "https://static.covers.example/thumbnail/title/f86a43f0-401c-4f49-9bc8-7329de1cc780/front/catalog-cover-thumbnail.jpeg",
    )

    // Before measurement only two slots exist, so the first pass shows one cover and "+3". After
    // the 320 dp width is measured, six slots fit and all four covers appear.
    MaterialTheme {
        OfferTitles(modifier = Modifier.fillMaxWidth(), includedTitles = titles)
    }
}

@Preview(showBackground = true, widthDp = 320)
@Composable
fun OfferTitlesViewExtraPreview() {
    // désactivation de Glide pour la preview
    useGlide = false
    // rendu du composable
    val titles = listOf(
        "https://static.covers.example/thumbnail/title/3e57a1ed-28c2-41e4-9265-8de246eae2c2/front/catalog-cover-thumbnail.jpeg",
        "https://static.covers.example/thumbnail/title/f86a43f0-401c-4f49-9bc8-7329de1cc780/front/catalog-cover-thumbnail.jpeg",
        "https://static.covers.example/thumbnail/title/f86a43f0-401c-4f49-9bc8-7329de1cc780/front/catalog-cover-thumbnail.jpeg",
        "https://static.covers.example/thumbnail/title/f86a43f0-401c-4f49-9bc8-7329de1cc780/front/catalog-cover-thumbnail.jpeg",
        "https://static.covers.example/thumbnail/title/f86a43f0-401c-4f49-9bc8-7329de1cc780/front/catalog-cover-thumbnail.jpeg",
    )

    // Five titles still fit within the six slots of a 320 dp row at density 1, so no "+N" card
    // appears once the row is measured.
    MaterialTheme {
        OfferTitles(modifier = Modifier.fillMaxWidth(), includedTitles = titles)
    }
}
