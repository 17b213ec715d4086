/*
 * Displays an image from a URI string through Glide. When the top-level useGlide flag is false, it
 * shows a bundled drawable instead, and ImagePreview uses that branch. Because the flag is shared
 * mutable state, setting it changes every later composition of Image.
 */
package com.evdarix.mlks.module.offers.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.evdarix.mlks.R

/**
 * Read on each composition; ImagePreview sets it to false and nothing here sets it back.
 */
var useGlide: Boolean = true

@OptIn(ExperimentalGlideComposeApi::class)
@Composable
fun Image(
    uri: String,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Fit
) {
    if (useGlide) {
        // The uri doubles as contentDescription, so accessibility services announce the raw URI
        // string.
        GlideImage(
            model = uri,
            contentDescription = uri,
            modifier = modifier,
            contentScale = scale,
        )
    } else {
        // The uri is not loaded here; the painter shows the same drawable regardless of uri.
        androidx.compose.foundation.Image(
            painter = painterResource(R.drawable.tutorial_reader_pdf),
            contentDescription = uri,
            modifier = modifier,
            contentScale = scale,
        )
    }
}

@Preview(showBackground = true, widthDp = 560)
@Composable
fun ImagePreview() {
    useGlide = false
    MaterialTheme {
        Image(
            uri = "https://dummy.example",
            modifier = Modifier
                .width(227.dp)
                .height(240.dp)
        )
    }
}
