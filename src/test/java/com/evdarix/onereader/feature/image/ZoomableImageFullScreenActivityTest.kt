package com.evdarix.onereader.feature.image

import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.evdarix.onereader.R
import com.evdarix.onereader.feature.zoom.view.ZoomView
import evdarix.onereader.Navigator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ZoomableImageFullScreenActivityTest {

    @Test
    fun anArticleImageOpensFullScreenZoomsAndCloses() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val image = File("stubs/server/data/release/product/summary/images/budget.jpg").absolutePath
        Navigator.openZoomableImage(host, null, image)

        val intent = shadowOf(host).nextStartedActivity
        assertEquals(ZoomableImageFullScreenActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(ZoomableImageFullScreenActivity::class.java, intent).setup().get()
        val zoomView = activity.findViewById<ZoomView>(R.id.zoomableImage)
        val end = System.currentTimeMillis() + 10_000
        while (zoomView.drawable == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        // The article's 160x120 image, fitted to the screen
        assertEquals(4f / 3f, zoomView.drawable.intrinsicWidth.toFloat() / zoomView.drawable.intrinsicHeight, 0.02f)

        zoomView.scale = 2f
        assertEquals(2f, zoomView.scale, 0.01f)
        activity.findViewById<View>(R.id.closeButton).performClick()
        assertTrue(activity.isFinishing)
    }
}
