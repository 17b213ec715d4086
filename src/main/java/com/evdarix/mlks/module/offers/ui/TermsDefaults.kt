/*
 * Builds a TermsColors pair whose defaults are read from app colour resources through
 * colorResource. Because of that, it must run inside composition and resolves against the current
 * resources.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import com.evdarix.mlks.R

object TermsDefaults {

    @Composable
    fun termsColors(
        backgroundColor: Color = colorResource(id = R.color.white),
        contentColor: Color = colorResource(id = R.color.colorPrimary),
    ): TermsColors = TermsColors(
        backgroundColor = backgroundColor,
        contentColor = contentColor
    )
}
