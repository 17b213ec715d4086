/*
 * Supplies the default SignInColors used by SignIn. The border and the secondary text share one
 * default colour, and any of the three can be overridden per call.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object SignInDefaults {

    @Composable
    fun signInColors(
        primaryColor: Color = Color(0xFFDFE3E7),
        borderColor: Color = Color(0xFF15202B),
        secondaryColor: Color = Color(0xFF15202B),
    ): SignInColors = SignInColors(
        primaryColor = primaryColor,
        borderColor = borderColor,
        secondaryColor = secondaryColor
    )
}
