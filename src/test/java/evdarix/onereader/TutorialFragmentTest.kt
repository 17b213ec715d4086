/*
 * Opens BaseReaderActivity with the tutorial enabled in its settings over a release written into a
 * temporary folder, adds the tutorial fragment, checks its page count and checks that tapping skip
 * stores the tutorial as seen in the device preferences.
 */
package evdarix.onereader

import android.content.Intent
import com.evdarix.onereader.data.SharedPrefKeys
import com.evdarix.onereader.data.session.ReaderSession
import com.evdarix.onereader.data.session.ReaderSettings
import com.evdarix.reader.HandMadeRelease
import com.evdarix.reader.XmlPdfReaderDataSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TutorialFragmentTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun showsThePagesTheSettingsEnableAndSkipRecordsItAsSeen() {
        val context = RuntimeEnvironment.getApplication()
        val settings = ReaderSettings(readerTutorialEnabled = true)
        // The release is written into a folder of the TemporaryFolder rule, which deletes it after
        // the test.
        val source = XmlPdfReaderDataSource(settings).apply { init(context, HandMadeRelease.write(temp.newFolder()).path) }
        val intent = Intent(context, BaseReaderActivity::class.java)
        BaseReaderActivity.attachSession(intent, ReaderSession(context, source, settings))
        val activity = Robolectric.buildActivity(BaseReaderActivity::class.java, intent).setup().get()

        val fragment = TutorialFragment.FACTORY.create()
        // commitNow runs the transaction at once, so requireView below finds a view instead of
        // throwing.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        val root = fragment.requireView()
        val pages = root.findViewById<androidx.recyclerview.widget.RecyclerView>(com.evdarix.onereader.R.id.recyclerView)
        // Welcome, navigate, articles by long press and the summary: no listening, no sharing
        assertEquals(4, pages.adapter!!.itemCount)

        root.findViewById<android.view.View>(com.evdarix.onereader.R.id.skipButton).performClick()
        // The default is false, so the assertion holds only if the skip click wrote true.
        assertTrue(DeviceUtils.preferences(context).getBoolean(SharedPrefKeys.TUTORIAL_DISPLAYED.key, false))
    }
}
