/*
 * Draws a full-width footer with a centred auto-renewal notice and up to three outlined buttons
 * for the privacy policy, terms of sale and legal notice. Each button appears only when its
 * Boolean flag on the Terms model is true, and a click invokes the matching callback. All colours
 * come from TermsColors: secondaryColor fills the background and buttons, while primaryColor draws
 * text and borders.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.evdarix.mlks.R
import com.evdarix.mlks.module.offers.model.Terms

@Composable
public fun Terms(
    terms: Terms,
    onPrivacyPolicy: () -> Unit,
    onTermsOfSale: () -> Unit,
    onLegalNotice: () -> Unit,
    modifier: Modifier = Modifier,
    colors: TermsColors = TermsDefaults.termsColors()
) {
    // The caller's modifier is applied to the inner Column, not to this Box, so the full-width
    // background and 8 dp padding are always present whatever modifier is passed.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.secondaryColor)
            .padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        // spacedBy(8.dp) puts gaps only between children, so hidden buttons leave no empty space
        // behind them.
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The text has no bottom padding because the Column's 8 dp spacing already separates
            // it from the first button; with every flag false, this text is the only child.
            Text(
                text = stringResource(R.string.offers_autoRenewableDescription_text),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 8.dp, top = 8.dp, end = 8.dp),
                color = colors.primaryColor,
                textAlign = TextAlign.Center
            )
            // The three flags are checked on their own, so any subset of buttons can show, always
            // in the order privacy policy, terms of sale, legal notice.
            if (terms.privacyPolicy) {
                // The outlined look comes from a filled Button whose container matches the
                // background, plus the default outlined border copied with only its brush swapped
                // to primaryColor, keeping the default width.
                Button(
                    onClick = onPrivacyPolicy,
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.secondaryColor,
                        contentColor = colors.primaryColor
                    ),
                    border = ButtonDefaults
                        .outlinedButtonBorder(enabled = true)
                        .copy(
                            brush = SolidColor(colors.primaryColor)
                        )
                ) {
                    // The colour is passed explicitly on each label rather than taken from the
                    // Button's contentColor.
                    Text(
                        text = stringResource(R.string.offers_privacyIndicator_text),
                        color = colors.primaryColor
                    )
                }
            }
            if (terms.termsOfSale) {
                // This uses the same styling as the privacy button, so a change to one button's
                // look has to be repeated in all three.
                Button(
                    onClick = onTermsOfSale,
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.secondaryColor,
                        contentColor = colors.primaryColor
                    ),
                    border = ButtonDefaults
                        .outlinedButtonBorder(enabled = true)
                        .copy(
                            brush = SolidColor(colors.primaryColor)
                        )
                ) {
                    // The label comes from a home_menu string resource rather than an offers one.
                    Text(
                        text = stringResource(R.string.home_menu_terms_of_sale),
                        color = colors.primaryColor
                    )
                }
            }
            if (terms.legalNotice) {
                Button(
                    onClick = onLegalNotice,
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.secondaryColor,
                        contentColor = colors.primaryColor
                    ),
                    border = ButtonDefaults
                        .outlinedButtonBorder(enabled = true)
                        .copy(
                            brush = SolidColor(colors.primaryColor)
                        )
                ) {
                    // The label also uses a home_menu resource and sets its colour explicitly,
                    // like the other two labels.
                    Text(
                        text = stringResource(R.string.home_menu_legal_notice),
                        color = colors.primaryColor
                    )
                }
            }
        }
    }
}
