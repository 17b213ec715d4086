package com.evdarix.onereader.feature.zoom

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import com.evdarix.onereader.data.product.Box
import com.evdarix.onereader.data.product.BoxFrame
import com.evdarix.onereader.data.product.ExternalLinkBox
import com.evdarix.onereader.feature.zoom.renderer.BoxZoomRenderer
import com.evdarix.onereader.feature.zoom.view.ZoomAttacher
import com.evdarix.onereader.feature.zoom.view.ZoomView
import evdarix.onereader.BoxItem
import evdarix.onereader.BoxRectMapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BoxZoomRendererTest {

    @Test
    fun aTapOnABoxFollowsTheZoom() {
        // A 600 x 800 page shown at half size in a 300 x 400 view
        val view = ZoomView(RuntimeEnvironment.getApplication())
        view.layout(0, 0, 300, 400)
        view.setImageBitmap(Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888))
        val link = ExternalLinkBox(BoxFrame(0.1f, 0.1f, 0.5f, 0.2f), null, "https://localhost/a")
        val renderer = BoxZoomRenderer(listOf(BoxItem(link, BoxRectMapper.toRectF(link), 1, Color.RED, null, Color.RED)), null, false, 0f)
        view.addRenderer(renderer)

        // The box covers 30..180 x 40..120 in the view
        assertSame(link, renderer.findBoxAt(view, 60f, 60f))
        assertNull(renderer.findBoxAt(view, 250f, 60f))
        view.attacher!!.scaleBy(2f, 0f, 0f)
        assertSame(link, renderer.findBoxAt(view, 250f, 100f))

        val clicked = mutableListOf<Any>()
        view.setOnEnrichmentClicked { box: Box -> clicked += box }
        view.setOnViewTapListener(object : ZoomAttacher.OnViewTapListener {
            override fun onViewTap(view: View, x: Float, y: Float) {
                clicked += "page"
            }
        })
        view.onTap(250f, 100f)
        view.onTap(10f, 390f)
        assertEquals(listOf(link, "page"), clicked)
    }
}
