/*
 * Follows AdvertViewModel through an advert page with a 2-second duration. loadAdvert moves the
 * state to Starting with the page bitmap, then to InProgress while counting down, then to Idle.
 * markPageAdPresented then records the advert as shown in the page ad repository. Time is driven
 * by the paused Robolectric main looper, so every state change is observed only after the looper
 * is advanced.
 */
package evdarix.onereader

import com.evdarix.onereader.data.session.ReaderSession
import com.evdarix.onereader.data.session.ReaderSettings
import com.evdarix.reader.HandMadeRelease
import com.evdarix.reader.XmlPdfReaderDataSource
import com.evdarix.reader.advert.EvdaRixPageAdRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdvertViewModelTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun showsTheAdvertPageForItsDurationThenMarksItPresented() {
        val context = RuntimeEnvironment.getApplication()
        val settings = ReaderSettings(advertDurationInSeconds = 2)
        val source = XmlPdfReaderDataSource(settings).apply { init(context, HandMadeRelease.write(temp.newFolder()).path) }
        val adRepository = EvdaRixPageAdRepository(source)
        val session = ReaderSession(context, source, settings, pageAdRepository = adRepository)
        val viewModel = AdvertViewModel(context)

        viewModel.loadAdvert(session)
        // The LD image of the advert page is decoded by Glide on its own threads, then handed over
        // on the main thread one message at a time
        val mainLooper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 10_000
        // Tasks run one at a time so that Starting can be observed before later tasks replace it;
        // while the looper has nothing to run, the loop sleeps so Glide's threads can finish.
        // After 10 s it gives up, and the cast below then fails.
        while (viewModel.state.value !is LoadState.Starting && System.currentTimeMillis() < deadline) {
            if (mainLooper.isIdle) Thread.sleep(10) else mainLooper.runOneTask()
        }
        assertEquals(30, (viewModel.state.value as LoadState.Starting).bitmap.width)

        mainLooper.idle()
        // With a 2-second duration, the state starts at 0 with 2 left, is 50 with 1 left one
        // second later, and is Idle once the remaining time has passed.
        assertEquals(LoadState.InProgress(0, 2), viewModel.state.value)
        mainLooper.idleFor(Duration.ofSeconds(1))
        assertEquals(LoadState.InProgress(50, 1), viewModel.state.value)
        mainLooper.idleFor(Duration.ofSeconds(2))
        assertEquals(LoadState.Idle, viewModel.state.value)

        assertFalse(adRepository.didPresentPageAd)
        viewModel.markPageAdPresented(session)
        // A new repository over the same source sees the flag, so the mark is kept through the
        // source and not only in adRepository.
        assertTrue(EvdaRixPageAdRepository(source).didPresentPageAd)
    }
}
