/*
 * Shows an authenticated web page for the experts section and keeps the host activity's bottom
 * menu in step with it. The companion builds instances with a fixed "url" argument and owns the
 * single menu item that home navigation matches clicks against. onCreate logs a click event and
 * highlights that item, while cancelling hands the screen back to the default module and the first
 * tab. Each call to the host goes through a safe cast, so when the activity is not a
 * KSRootActivity those steps are silently skipped.
 */
package com.evdarix.app.webview.experts

import android.os.Bundle
import com.evdarix.app.webview.AuthenticatedWebViewFragment
import com.evdarix.mlks.config.menu.KSMenuItem
import com.evdarix.mlks.config.menu.KSMenuTypeItem
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.module.home.HomeContract
import com.evdarix.mlks.module.home.models.HomeMenuItemModel
import com.evdarix.standalone.app.dossierfamilialmagazine.R
import io.piano.android.analytics.PianoAnalytics
import io.piano.android.analytics.model.Event
import io.piano.android.analytics.model.Property
import io.piano.android.analytics.model.PropertyName

class ExpertsWebViewDialogFragment : AuthenticatedWebViewFragment() {

    /**
     * Switches back to the default module and bottom tab 0, so the selected tab matches the module
     * that replaces this screen.
     */
    override fun onCanceled() {
        (requireActivity() as? KSRootActivity)?.run {
            setDefaultModuleAsRootFragment()
            selectBottomMenuItem(0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val event = Event.Builder(
            "click.action", mutableSetOf(
                Property(PropertyName.CLICK, "Nos_Experts")
            )
        ).build()
        PianoAnalytics.getInstance().sendEvents(event)

        (requireActivity() as? KSRootActivity)?.apply {
            // The position is looked up from the activity's bottom menu at run time rather than
            // taken from the menu item itself.
            val index = getBottomMenuItemIndexOf(expertsMenuItem)
            selectBottomMenuItem(index)
        }
    }

    override fun onResume() {
        super.onResume()
        (requireActivity() as? KSRootActivity)?.unlockNavigationDrawer()
    }

    companion object {

        fun newInstance(): ExpertsWebViewDialogFragment =
            ExpertsWebViewDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(
                        "url",
                        "https://www.publisher.example/home-allo-expert"
                    )
                }
            }

        val menuItem: KSMenuItem
            get() = expertsMenuItem

        fun onMenuItemClicked(
            homeMenuItemModel: HomeMenuItemModel,
            homeNavigation: HomeContract.Navigation
        ): Boolean {
            // Only a matching index opens a fresh instance and returns true, which tells the
            // caller the click is handled; any other item returns false and is left to the caller.
            return if (homeMenuItemModel.index == menuItem.index) {
                homeNavigation.openCustomFragment(
                    true,
                    newInstance()
                )
                true
            } else {
                false
            }
        }

        private val expertsMenuItem = KSMenuItem(
            KSMenuTypeItem.DYNAMIC,
            50,
            null,
            R.string.ks_menu_bottom_experts,
            R.drawable.ic_baseline_phone_24,
            false
        )
    }
}
