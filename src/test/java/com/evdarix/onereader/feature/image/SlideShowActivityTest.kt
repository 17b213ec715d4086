package com.evdarix.onereader.feature.image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evdarix.onereader.R
import com.evdarix.onereader.data.product.SlideShowBox
import com.evdarix.onereader.data.session.ReaderSettings
import com.evdarix.onereader.feature.zoom.view.ZoomView
import com.evdarix.reader.XmlPdfReaderDataSource
import evdarix.onereader.PageViewHolder
import evdarix.onereader.SlideShowAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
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

    /** Opens the slideshow of the release's page 3, as its box does. */
    private fun openSlideshow(): SlideShowActivity {
        val app = RuntimeEnvironment.getApplication()
        val source = XmlPdfReaderDataSource(ReaderSettings())
        source.init(app, File("stubs/server/data/release").absolutePath)
        var box: SlideShowBox? = null
        source.getBoxes(3, { boxes, _ -> box = boxes.filterIsInstance<SlideShowBox>().single() }, { throw it })

        return Robolectric.buildActivity(
            SlideShowActivity::class.java,
            SlideShowActivity.createIntent(app, box!!.imageList, box!!.title, box!!.description)
        ).setup().get()
    }

    @Test
    fun showsTheSlideshowImagesWithTheirCaptionsAndCloses() {
        val activity = openSlideshow()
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

    @Test
    fun aRecycledHolderKeepsItsNewImageWhenThePreviousOneLoadsLate() {
        // Glide starts afresh, with no image of another test in its memory
        Glide.tearDown()
        val activity = openSlideshow()
        val recycler = activity.findViewById<RecyclerView>(R.id.imagesRecycler)
        val adapter = recycler.adapter as SlideShowAdapter
        fun imageOf(holder: PageViewHolder) = holder.itemView.findViewById<ZoomView>(R.id.imageView)

        // The first image is on screen, so Glide serves it from memory from now on
        val shown = recycler.getChildAt(0).findViewById<ZoomView>(R.id.imageView)
        waitFor { shown.drawable != null }
        val first = (shown.drawable as BitmapDrawable).bitmap

        // A holder bound to the third image is rebound to the first before the third has loaded.
        // The third image's load is over once another holder bound to it shows it.
        val holder = adapter.createViewHolder(recycler, 0)
        val other = adapter.createViewHolder(recycler, 0)
        adapter.onBindViewHolder(holder, 2)
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(other, 2)
        waitFor { imageOf(other).drawable != null }
        shadowOf(Looper.getMainLooper()).idle()

        assertSame(first, (imageOf(holder).drawable as BitmapDrawable).bitmap)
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
