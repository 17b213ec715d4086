/*
 * Shows one page in a WebView that fills the screen, and the action bar's up arrow closes it;
 * callers put EXTRA_URL and EXTRA_TITLE on the intent.
 */
package com.evdarix.mlks

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows a web page (extra URL) under a title (extra TITLE); links stay in the page.
 */
class WebActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(EXTRA_TITLE)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        // Without a URL extra nothing loads and the screen stays blank.
        intent.getStringExtra(EXTRA_URL)?.let { webView.loadUrl(it) }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Finishing, rather than starting a parent screen, returns to whichever screen opened this
        // one.
        finish()
        return true
    }

    companion object {
        const val EXTRA_URL = "URL"
        const val EXTRA_TITLE = "TITLE"
    }
}
