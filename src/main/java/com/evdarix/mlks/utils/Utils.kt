package com.evdarix.mlks.utils

import android.content.Context
import android.content.res.Configuration
import com.evdarix.mlks.core.KSRootActivity

/**
 * Screen and network helpers of the kiosk UI.
 */
object Utils {

    @JvmStatic
    fun isConnected(context: Context?): Boolean =
        context != null && com.evdarix.lib.mlkc.utilities.Utils.isConnected(context)

    /**
     * Tablets: a large or extra-large screen layout.
     */
    @JvmStatic
    fun isLargeScreen(context: Context?): Boolean {
        val layout = context?.resources?.configuration?.screenLayout ?: return false
        return (layout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    /**
     * Opens the member's account screen (sign-in when no one is signed in).
     */
    @JvmStatic
    fun displayAccountModule(rootActivity: KSRootActivity, isOnBottomMenu: Boolean) {
        rootActivity.goToLogin(isOnBottomMenu)
    }
}
