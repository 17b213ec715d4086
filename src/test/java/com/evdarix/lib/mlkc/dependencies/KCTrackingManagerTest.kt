/*
 * Checks that KCTrackingManager passes events from an Observable to plain tracking services only
 * between onStart and onDestroy of an activity. It also checks that push messages go to the
 * services implementing IPushService. Two small services record what they receive, while the test
 * calls the lifecycle methods by hand and emits events through a PublishSubject between them.
 */
package com.evdarix.lib.mlkc.dependencies

import android.app.Activity
import com.evdarix.lib.mlkc.dependencies.managers.tracking.IPushService
import com.evdarix.lib.mlkc.dependencies.managers.tracking.KCTrackingManager
import com.evdarix.lib.mlkc.dependencies.managers.tracking.KCTrackingService
import io.reactivex.subjects.PublishSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KCTrackingManagerTest {

    private class Tracker : KCTrackingService() {
        val events = mutableListOf<Any>()
        override fun onTrackEvent(event: Any) { events.add(event) }
    }

    /**
     * Claims a message only when it equals the handles string, so the manager's boolean shows
     * whether any push service claimed it.
     */
    private class Push(val handles: String) : KCTrackingService(), IPushService {
        val seen = mutableListOf<Any>()
        override fun onMessageReceived(message: Any): Boolean { seen.add(message); return message == handles }
        override fun onNewToken(token: String) {}
    }

    @Test
    fun eventsReachTrackersAfterStartAndPushesAllPushServices() {
        val manager = KCTrackingManager(RuntimeEnvironment.getApplication())
        val tracker = Tracker()
        val airship = Push("airship")
        val other = Push("other")
        listOf(tracker, airship, other).forEach(manager::addService)
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val events = PublishSubject.create<Any>()

        manager.onCreate(activity, events)
        // Emitted after onCreate but before onStart, so the tracker must not record it.
        events.onNext("before start")
        manager.onStart(activity)
        events.onNext("page view")
        manager.onDestroy(activity)
        events.onNext("after destroy")

        assertEquals(listOf<Any>("page view"), tracker.events)
        assertTrue(manager.onMessageReceived("airship"))
        assertFalse(manager.onMessageReceived("unknown"))
        // other was added after the service that claims airship, yet it still sees that message,
        // so a claim does not stop the message reaching the remaining push services.
        assertEquals(listOf<Any>("airship", "unknown"), other.seen)
    }
}
