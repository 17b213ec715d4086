/*
 * Builds a reader data source from a release written into a temporary folder, and feeds the
 * listener the boxes of page 1 and one page-read callback. The test reads the events the listener
 * emits on a subject that was subscribed before it acted. It also reads the page the listener
 * stored in shared preferences under the issue's mid.
 */
package com.evdarix.mlks.reader

import android.content.Context
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.onereader.data.product.Box
import com.evdarix.onereader.data.session.ReaderSettings
import com.evdarix.reader.HandMadeRelease
import com.evdarix.reader.XmlPdfReaderDataSource
import io.reactivex.subjects.PublishSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OneReaderListenerTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun reportsTheReleaseBoxesAndKeepsTheReadPageForTheNextOpening() {
        val app = RuntimeEnvironment.getApplication()
        val source = XmlPdfReaderDataSource(ReaderSettings())
        source.init(app, HandMadeRelease.write(temp.newFolder("release")).path)
        val issue = KCIssue().apply { setMid("issue-42") }
        val release = KCIssueRelease()
        val events = PublishSubject.create<KSEvent>()
        // The TestObserver only records events emitted after it subscribes, so it is created
        // before the listener is used.
        val seen = events.test()
        val listener = OneReaderListener(app, source, issue, release, events)

        var boxes: List<Box?> = emptyList()
        // The error callback rethrows, so a failure to read the boxes fails the test instead of
        // leaving the list empty.
        source.getBoxes(1, { list, _ -> boxes = list }, { throw it })
        // The link box is reported; the article box emits nothing
        boxes.forEach { listener.onEnrichmentClicked(it!!) }
        // Passing page 2 while the default of the getInt call below is 1 shows that the value was
        // actually written.
        listener.onIssuePageRead(2, false)

        val kinds = seen.values().map { it.event }
        assertEquals(listOf(KSEvent.Event.READER_OPEN_LINK, KSEvent.Event.READER_MOVE_TO_PAGE), kinds)
        assertEquals("https://localhost/a", seen.values()[0].infos["link"])
        // assertSame checks identity: the event carries the very release instance given to the
        // listener.
        assertSame(release, seen.values()[1].infos["release"])
        // ReaderManager.openReader starts from this page next time
        assertEquals(2, app.getSharedPreferences("prefs_reader_pages", Context.MODE_PRIVATE).getInt("issue-42", 1))
    }
}
