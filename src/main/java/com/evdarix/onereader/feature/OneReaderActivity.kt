/*
 * Hosts the reader screen. newIntent builds a ReaderSession from the given settings and
 * repositories, attaches it to the Intent and adds the shared-image extras. On first creation,
 * onCreate reads those extras and commits a ReaderPageFragment into oneReaderContainer. The back
 * button is handled according to whichever fragment is in that container. Results from screens
 * started through resultLauncher can move the page fragment to an article index. When the activity
 * is finishing, onDestroy resets the renderer pool and the log channel.
 */
package com.evdarix.onereader.feature

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.evdarix.onereader.R
import com.evdarix.onereader.data.session.ReaderListener
import com.evdarix.onereader.data.session.ReaderSession
import com.evdarix.onereader.data.session.ReaderSettings
import com.evdarix.onereader.databinding.OneReaderActivityBinding
import com.evdarix.onereader.feature.search.SearchProvider
import com.evdarix.onereader.repository.PageAdRepository
import com.evdarix.onereader.repository.ProductRepository
import com.evdarix.onereader.utils.AppLogChannel
import com.evdarix.onereader.utils.DeviceChecker
import com.evdarix.onereader.utils.Logger
import kotlinx.coroutines.launch
import evdarix.onereader.AdGate
import evdarix.onereader.BaseReaderActivity
import evdarix.onereader.PdfTiledZoomRenderer
import evdarix.onereader.ReaderFragment
import evdarix.onereader.ReaderPageFragment
import evdarix.onereader.SummarySearchFragment
import evdarix.onereader.TutorialFragment

open class OneReaderActivity : BaseReaderActivity() {

    /**
     * Assigned in onCreate before setContentView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding : OneReaderActivityBinding

    /**
     * Registered as a field initializer, which meets the AndroidX rule that launchers must be
     * registered before the activity reaches STARTED. Each result is passed to onReaderResult with
     * this activity.
     */
    val resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        onReaderResult(this, result)
    }

    /**
     * Calls DeviceChecker.check on this activity and returns true. onCreate stops setup before
     * showing the reader when this returns false.
     */
    fun checkReady(): Boolean {
        DeviceChecker.check(this)
        return true
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back handling depends on the fragment currently in the container, not on the back stack.
        val readerFragment = supportFragmentManager.findFragmentById(R.id.oneReaderContainer)
        when (readerFragment) {
            is ReaderFragment -> supportFragmentManager.popBackStack()
            is TutorialFragment -> {
                // The tutorial is marked as displayed before the default back action runs. Then,
                // if a session exists, a coroutine in lifecycleScope waits for an advert through
                // AdGate; destroying the activity cancels that coroutine.
                readerFragment.markTutorialDisplayed()
                super.onBackPressed()
                lifecycleScope.launch {
                    // readerSession is copied into a local so that the null check smart-casts it
                    // for the AdGate constructor.
                    val session = readerSession
                    if (session != null) {
                        val adGate = AdGate(session)
                        adGate.waitForAdvert(supportFragmentManager)
                    }
                }
            }
            is SummarySearchFragment -> if (!readerFragment.closeSummary()) {
                super.onBackPressed()
            }
            else -> super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate so that the window is set up before any
        // content is attached.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        if (android.os.Build.VERSION.SDK_INT >= 29) {
            // This property exists from API 29. Setting it to false stops the system from drawing
            // a contrast scrim behind the navigation bar.
            window.isNavigationBarContrastEnforced = false
        }
        binding =  OneReaderActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (!checkReady()) {
            return
        }

        val bitmapId = intent.extras?.getString(READER_SHARED_IMAGE_URL_KEY)
        // Bundle.getFloat returns 0f when the key is missing, so bitmapRatio is null only when the
        // intent has no extras at all.
        val bitmapRatio = intent.extras?.getFloat(READER_SHARED_IMAGE_RATIO)
        if (savedInstanceState == null) {
            // On recreation the FragmentManager restores the fragment, so the reader fragment is
            // created only when there is no saved state.
            showReaderFragment(bitmapId, bitmapRatio)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing is false on a configuration-change destroy, so the shared pool and log
        // channel are reset only when the user really leaves.
        if (isFinishing) {
            PdfTiledZoomRenderer.resetPool(this)
            AppLogChannel.reset()
        }
    }

    fun showReaderFragment(bitmapId: String?, bitmapRatio: Float?) {
        // Holds the activity's enter transition until startPostponedEnterTransition is called; the
        // hold is set before the fragment is committed.
        postponeEnterTransition()

        val readerFragment = ReaderPageFragment.newInstance(bitmapId, bitmapRatio)

        // commitNow runs the replace synchronously, so the fragment is in the container when this
        // method returns. It is tagged with its class name.
        supportFragmentManager.beginTransaction()
            .replace(R.id.oneReaderContainer, readerFragment, ReaderPageFragment::class.java.name)
            .commitNow()
    }

    companion object {
        @JvmField
        val logTag: String = OneReaderActivity::class.java.simpleName

        @JvmStatic
        fun newIntent(
            context: Context,
            readerSettings: ReaderSettings,
            productRepository: ProductRepository,
            readerListener: ReaderListener?,
            pageAdRepository: PageAdRepository? = null,
            searchProvider: SearchProvider? = null,
            logger: Logger? = null,
            sharedElementImageUrl: String? = null,
            sharedElementRatio: Float? = null
        ): Intent {

            // The session bundles every dependency passed in; the optional ones stay null unless
            // given.
            val readerSession = ReaderSession(
                context = context,
                productRepository = productRepository,
                readerSettings = readerSettings,
                pageAdRepository = pageAdRepository,
                readerListener = readerListener,
                searchProvider = searchProvider,
                logger = logger,
            )

            val activityIntent = Intent(
                context,
                OneReaderActivity::class.java
            )
            // The session travels with the Intent, so the new activity gets it from
            // BaseReaderActivity and not from arguments.
            BaseReaderActivity.attachSession(activityIntent, readerSession)

            // add shared image details
            activityIntent.putExtra(READER_SHARED_IMAGE_URL_KEY, sharedElementImageUrl)
            activityIntent.putExtra(READER_SHARED_IMAGE_RATIO, sharedElementRatio)
            return activityIntent
        }

        /**
         * Extra keys that newIntent writes and onCreate reads; changing one requires changing both
         * sides.
         */
        const val READER_SHARED_IMAGE_URL_KEY = "readerSharedBitmapKey"
        const val SHARED_ELEMENT_TRANSITION_NAME = "oneReaderImageTransition"
        const val READER_SHARED_IMAGE_RATIO = "readerSharedBitmapRatio"

        /**
         * Result extra that onReaderResult reads to pick the article to open.
         */
        const val ARTICLE_INDEX = "articleIndex"

        /**
         * Acts only on RESULT_OK with non-null data and an ARTICLE_INDEX of 0 or more; the default
         * of -1 marks a missing index. For example, index 3 calls openArticleAt(3), and only when
         * a ReaderPageFragment is in the container.
         */
        fun onReaderResult(activity: OneReaderActivity, result: ActivityResult) {
            if (result.resultCode == Activity.RESULT_OK) {
                val data: Intent? = result.data
                if (data != null) {
                    val startArticleIndex = data.getIntExtra(ARTICLE_INDEX, -1)
                    if (startArticleIndex >= 0) {
                        val readerFragment = activity.supportFragmentManager.findFragmentById(R.id.oneReaderContainer)
                        if (readerFragment is ReaderPageFragment) {
                            readerFragment.openArticleAt(startArticleIndex)
                        }
                    }
                }
            }
        }

    }
}
