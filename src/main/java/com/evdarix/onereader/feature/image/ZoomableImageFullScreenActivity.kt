package com.evdarix.onereader.feature.image

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.evdarix.onereader.R
import com.evdarix.onereader.feature.zoom.view.ZoomView

/**
 * An image of an article (or of a box) alone on a black screen, to zoom and pan. The close button
 * or back leaves it, running the shared-element transition back.
 */
class ZoomableImageFullScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zoomable_image)
        val imageView = findViewById<ZoomView>(R.id.zoomableImage)
        intent.getStringExtra(URL_KEY)?.let { Glide.with(this).load(it).into(imageView) }
        findViewById<android.view.View>(R.id.closeButton).setOnClickListener { supportFinishAfterTransition() }
    }

    companion object {
        private const val URL_KEY = "url"

        fun newIntent(context: Context, url: String?): Intent =
            Intent(context, ZoomableImageFullScreenActivity::class.java).putExtra(URL_KEY, url)
    }
}
