package com.evdarix.onereader.feature.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evdarix.onereader.R
import com.evdarix.onereader.data.product.SlideShowBox
import com.evdarix.onereader.data.session.ReaderSettings
import com.evdarix.onereader.feature.zoom.view.ZoomView
import com.evdarix.reader.XmlPdfReaderDataSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SlideShowActivityTest {

    /** The colour of each indicator dot, as the list draws them along its bottom. */
    private fun dots(recycler: RecyclerView): List<Int> {
        val bitmap = Bitmap.createBitmap(recycler.width, recycler.height, Bitmap.Config.ARGB_8888)
        recycler.draw(Canvas(bitmap))
        val spacing = 16 * recycler.resources.displayMetrics.density
        val startX = (recycler.width - 2 * spacing) / 2
        return (0 until 3).map { bitmap.getPixel((startX + it * spacing).toInt(), (recycler.height - spacing / 2).toInt()) }
    }

    @Test
    fun showsTheSlideshowImagesWithTheirCaptionsAndCloses() {
        val app = RuntimeEnvironment.getApplication()
        val source = XmlPdfReaderDataSource(ReaderSettings())
        source.init(app, File("stubs/server/data/release").absolutePath)
        var box: SlideShowBox? = null
        source.getBoxes(3, { boxes, _ -> box = boxes.filterIsInstance<SlideShowBox>().single() }, { throw it })

        val controller = Robolectric.buildActivity(
            SlideShowActivity::class.java,
            SlideShowActivity.createIntent(app, box!!.imageList, box!!.title, box!!.description)
        ).setup()
        val activity = controller.get()
        val recycler = activity.findViewById<RecyclerView>(R.id.imagesRecycler)
        val caption = activity.findViewById<TextView>(R.id.captionText)

        assertEquals("3 recettes d'automne", activity.findViewById<TextView>(R.id.titleText).text.toString())
        assertEquals(3, recycler.adapter!!.itemCount)
        assertEquals("Velouté de potiron", caption.text.toString())
        // The first image is drawn from the release's file
        val image = recycler.getChildAt(0).findViewById<ZoomView>(R.id.imageView)
        waitFor { image.drawable != null }
        assertEquals(240, image.drawable.intrinsicWidth)
        val active = ContextCompat.getColor(activity, R.color.or_indicator_active_color)
        val inactive = ContextCompat.getColor(activity, R.color.or_indicator_inactive_color)
        assertEquals(listOf(active, inactive, inactive), dots(recycler))

        // A swipe to the second image shows its caption
        recycler.smoothScrollToPosition(1)
        waitFor { recycler.scrollState == RecyclerView.SCROLL_STATE_IDLE && caption.text.toString() != "Velouté de potiron" }
        assertEquals("Poêlée de champignons", caption.text.toString())
        assertEquals(listOf(inactive, active, inactive), dots(recycler))

        activity.findViewById<android.view.View>(R.id.closeButton).performClick()
        assertTrue(activity.isFinishing)
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertTrue("condition not met in time", condition())
    }
}
