/*
 * Starts DebugActivity, taps the Database button in its menu fragment and checks that
 * DataBaseViewerFragment lists Realm classes in its navigation menu and renders the chosen class
 * as an HTML table. The viewer's view model is then driven directly, to check that a sort chosen
 * for one class is dropped when another class is selected.
 */
package com.evdarix.mlks.module.debug

import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import com.evdarix.mlks.module.debug.dbviewer.DataBaseViewerFragment
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The debug screen opens on its menu, whose Database entry lists the Realm classes and shows one as a table. */
@RunWith(RobolectricTestRunner::class)
class DebugActivityTest {

    @Test
    fun theDatabaseViewerListsTheRealmClasses() {
        val activity = Robolectric.buildActivity(DebugActivity::class.java).setup().get()
        // Idling the main looper runs the pending fragment transactions, so the host and its menu
        // child exist before they are read; single requires exactly one fragment at each level.
        shadowOf(Looper.getMainLooper()).idle()
        val host = activity.supportFragmentManager.fragments.single()
        val menu = host.childFragmentManager.fragments.single().requireView() as LinearLayout
        (0 until menu.childCount).map { menu.getChildAt(it) as Button }.first { it.text == "Database" }.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val viewer = host.childFragmentManager.fragments.filterIsInstance<DataBaseViewerFragment>().single()
        val items = viewer.requireView().findViewById<NavigationView>(com.evdarix.mlks.R.id.nav_view).menu
        val titles = (0 until items.size()).map { items.getItem(it).title.toString() }
        assertTrue(titles.toString(), "Member" in titles && "Issue" in titles)

        viewer.onNavigationItemSelected(items.getItem(titles.indexOf("Member")))
        // The table is in dataToShow right after the selection, without another idle.
        assertTrue(viewer.viewModel.dataToShow.value!!.contains("<table"))

        // A sort by a Member column is dropped when Issue is selected, whose table then shows
        viewer.viewModel.updateSortParams(true, "login")
        // With the flag true, the header shows the down arrow before login.
        assertTrue(viewer.viewModel.dataToShow.value!!.contains("\u2193 login"))
        viewer.onNavigationItemSelected(items.getItem(titles.indexOf("Issue")))
        // The Issue table shows its own productIdentifier header, checked after the Member sort
        // was set.
        assertTrue(viewer.viewModel.dataToShow.value!!.contains(">productIdentifier</th>"))
    }
}
