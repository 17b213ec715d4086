/*
 * Runs a debug database viewer: a drawer menu lists names from the view model, choosing one is
 * passed to the view model, and the HTML it publishes is rendered in a WebView. The binding exists
 * only between onCreateView and onDestroyView, and every access goes through binding(), which
 * throws outside that window. Page JavaScript reports sort clicks through the bridge, which hands
 * the new column and direction to the view model.
 */
package com.evdarix.mlks.module.debug.dbviewer

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.google.android.material.navigation.NavigationView
import com.evdarix.lib.mlkc.R
import com.evdarix.mlks.databinding.FragmentDatabaseViewerBinding
import org.json.JSONObject

class DataBaseViewerFragment :
    Fragment(),
    NavigationView.OnNavigationItemSelectedListener {
    val viewModel: DataBaseViewModel by viewModels()

    private var binding: FragmentDatabaseViewerBinding? = null

    /**
     * Only closes an open drawer; it returns nothing, so a caller cannot tell whether the back
     * press was consumed.
     */
    fun onBackPressed() {
        if (binding().drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding().drawerLayout.closeDrawer(GravityCompat.START)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentDatabaseViewerBinding.inflate(inflater, container, false)
        return binding().root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Drops the views so the fragment does not hold them after destruction; later binding()
        // calls then throw.
        binding = null
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        viewModel.onItemSelected(item)
        binding().drawerLayout.closeDrawer(GravityCompat.START)
        // Returning true marks the selection as handled.
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding().toolbar.setBackgroundColor(Color.LTGRAY)
        binding().toolbar.setTitleTextColor(Color.BLACK)
        val toggle =
            ActionBarDrawerToggle(
                requireActivity(),
                binding().drawerLayout,
                binding().toolbar,
                R.string.navigation_drawer_open_kcdebug,
                R.string.navigation_drawer_close_kcdebug,
            )
        binding().drawerLayout.addDrawerListener(toggle)
        // syncState follows addDrawerListener so the toolbar icon matches the drawer's current
        // state.
        toggle.syncState()
        binding().navView.setNavigationItemSelectedListener(this)
        // Observers are tied to viewLifecycleOwner, so they stop with the view and are added again
        // for each new view.
        observeViewModel()
        binding().webView.settings.javaScriptEnabled = true
        // JavaScript is enabled first so pages can call ml_web_bridge.trigger(event, params).
        binding().webView.addJavascriptInterface(
            BridgeJavascriptInterface(),
            "ml_web_bridge",
        )

        binding().drawerLayout.openDrawer(GravityCompat.START)
    }

    private fun binding(): FragmentDatabaseViewerBinding {
        return checkNotNull(binding)
    }

    private fun observeViewModel() {
        viewModel.allDBClassesNames.observe(
            viewLifecycleOwner,
            Observer(::addMenuItems),
        )
        viewModel.dataToShow.observe(
            viewLifecycleOwner,
            Observer(::showHtml),
        )
    }

    /**
     * Items are appended without clearing the menu, so each emission adds to whatever titles are
     * already there.
     */
    private fun addMenuItems(list: List<String>) {
        for (menuTitle in list) {
            binding().navView.menu.add(menuTitle)
        }
    }

    private fun showHtml(html: String) {
        binding().webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
    }

    inner class BridgeJavascriptInterface {
        @JavascriptInterface
        fun trigger(
            event: String?,
            params: String?,
        ) {
            try {
                // For a null event this equals returns false, so only "sort" events act and all
                // others are ignored.
                if (event.equals("sort")) {
                    val jsonObject = JSONObject(params)
                    val sortEntityAttributeName = jsonObject.getString("name")

                    // Example: sorted on "id" with descending true, a click on "id" flips
                    // descending to false; a click on "name" starts descending on "name".
                    if (viewModel.mSortEntityAttributeName != null &&
                        TextUtils.equals(
                            sortEntityAttributeName,
                            viewModel.mSortEntityAttributeName,
                        )
                    ) {
                        // Same attribute: reverse the current sort order
                        viewModel.updateSortParams(
                            !viewModel.mSortDescending,
                            viewModel.mSortEntityAttributeName,
                        )
                    } else {
                        // The attribute name has changed,
                        // start a new sort on it
                        viewModel.updateSortParams(true, sortEntityAttributeName)
                    }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
                // Malformed JSON or a missing "name" key lands here and resets sorting to no
                // attribute, not descending.
                viewModel.updateSortParams(false, null)
            }
        }
    }
}
