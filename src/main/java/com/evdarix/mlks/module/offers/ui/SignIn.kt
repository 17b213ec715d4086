/*
 * Draws a sign-in call to action as an outlined, transparent Material 3 button holding two centred
 * lines of text: a small status line above a larger bold sign-in prompt. A click goes straight to
 * onSignIn, so the caller decides what signing in does. The border and both text colours come from
 * a SignInColors palette. Corner radius, border width, font sizes and weights are fixed private
 * constants at the end of the file.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evdarix.mlks.R

@Composable
fun SignIn(
    onSignIn: () -> Unit,
    modifier: Modifier = Modifier,
    colors: SignInColors = SignInDefaults.signInColors()
) {
    Button(
        onClick = onSignIn,
        modifier = modifier,
        shape = RoundedCornerShape(SIGNIN_BUTTON_CORNER),
        colors = ButtonDefaults.buttonColors(
            containerColor = SIGNIN_COLOR,
            contentColor = SIGNIN_COLOR,
        ),
        border = BorderStroke(
            SIGNIN_BUTTON_BORDER_WIDTH,
            colors.borderColor
        )
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Setting lineHeight equal to fontSize keeps the two lines tightly stacked.
            Text(
                text = stringResource(id = R.string.subscription_billing_subscribed_status),
                color = colors.secondaryColor,
                fontSize = SIGN_IN_INFOS_FONT_SIZE,
                fontWeight = SIGN_IN_INFOS_FONT_WEIGHT,
                lineHeight = SIGN_IN_INFOS_FONT_SIZE
            )
            Text(
                text = stringResource(id = R.string.subscription_billing_subscribed_sign_in),
                color = colors.primaryColor,
                fontSize = SIGN_IN_BUTTON_FONT_SIZE,
                fontWeight = SIGN_IN_BUTTON_FONT_WEIGHT,
                lineHeight = SIGN_IN_BUTTON_FONT_SIZE
            )
        }
    }
}

private val SIGNIN_BUTTON_BORDER_WIDTH = 1.dp
private val SIGNIN_BUTTON_CORNER = 4.dp

private val SIGN_IN_BUTTON_FONT_SIZE = 20.sp
private val SIGN_IN_BUTTON_FONT_WEIGHT = FontWeight.Bold

private val SIGN_IN_INFOS_FONT_SIZE = 12.sp
private val SIGN_IN_INFOS_FONT_WEIGHT = FontWeight.Normal

private val SIGNIN_COLOR = Color.Transparent
