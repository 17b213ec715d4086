/*
 * Shows an article screen that starts at a given position. newIntent builds a ReaderSession,
 * attaches it to the Intent and stores the position under "currentArticlePosition". onCreate reads
 * that position and, on first creation only, commits ArticleFragment2 for it. The same key carries
 * the position through saved instance state. When the activity is finishing, onDestroy resets the
 * renderer pool and the log channel.
 */
package com.evdarix.onereader.feature

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import com.evdarix.onereader.R
import com.evdarix.onereader.data.session.ReaderListener
import com.evdarix.onereader.data.session.ReaderSession
import com.evdarix.onereader.data.session.ReaderSettings
import com.evdarix.onereader.databinding.OneReaderActivityBinding
import com.evdarix.onereader.feature.article.ArticleFragment2
import com.evdarix.onereader.repository.ProductRepository
import com.evdarix.onereader.utils.AppLogChannel
import com.evdarix.onereader.utils.Logger
import evdarix.onereader.BaseReaderActivity
import evdarix.onereader.PdfTiledZoomRenderer

open class OneReaderArticlesActivity : BaseReaderActivity() {

    lateinit var binding : OneReaderActivityBinding
    /**
     * Set from the intent in onCreate and from saved state in onRestoreInstanceState; 0 when
     * neither supplies a value.
     */
    private var articlePosition = 0

    companion object {

        /**
         * Create an activity Intent.
         */
        @JvmStatic
        fun newIntent(
            context: Context,
            readerSettings: ReaderSettings,
            productRepository: ProductRepository,
            currentPosition: Int,
            readerListener: ReaderListener? = null,
            logger: Logger? = null
        ): Intent {

            // Unlike the reader activity, no page-ad repository or search provider is passed, so
            // those take the ReaderSession defaults.
            val readerSession = ReaderSession(
                context = context,
                productRepository = productRepository,
                readerSettings = readerSettings,
                readerListener = readerListener,
                logger = logger,
            )

            val activityIntent = Intent(
                context,
                OneReaderArticlesActivity::class.java
            )
            BaseReaderActivity.attachSession(activityIntent, readerSession)
            // The key is repeated as a literal in onCreate, onRestoreInstanceState and
            // onSaveInstanceState, and all copies must match.
            activityIntent.putExtra("currentArticlePosition", currentPosition)
            return activityIntent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        if (android.os.Build.VERSION.SDK_INT >= 29) {
            window.isNavigationBarContrastEnforced = false
        }
        binding = OneReaderActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // getInt returns 0 for a missing key, and the elvis covers missing extras, so both cases
        // start at position 0.
        articlePosition = intent.extras?.getInt("currentArticlePosition") ?: 0
        // After recreation the fragment manager restores ArticleFragment2, so it is created only
        // the first time.
        if (savedInstanceState == null) {
            showArticleFragment(articlePosition)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) {
            PdfTiledZoomRenderer.resetPool(this)
            AppLogChannel.reset()
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // This runs after onCreate, so on recreation the saved position replaces the one just read
        // from the intent.
        articlePosition = savedInstanceState.getInt("currentArticlePosition", 0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving the position keeps it across recreation even if the intent extra were changed.
        outState.putInt("currentArticlePosition", articlePosition)
    }

    private fun showArticleFragment(currentPosition: Int) {
        // commitNow attaches the fragment synchronously, tagged with its class name, replacing
        // anything already in oneReaderContainer.
        val articleFragment = ArticleFragment2.newInstance(currentPosition)
        supportFragmentManager.beginTransaction()
            .replace(R.id.oneReaderContainer, articleFragment, ArticleFragment2::class.java.name)
            .commitNow()
    }

}
