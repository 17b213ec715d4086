package com.evdarix.onereader.utils

import android.content.Context
import evdarix.onereader.TabletChecker

object DeviceChecker {

    private const val TAG = "DeviceChecker"

    /**
     * Logs the kind of device the reader opens on and tells whether it is a tablet.
     */
    fun check(context: Context): Boolean {
        val tablet = TabletChecker.isTablet(context)
        AppLogger.i(TAG, "reader on a ${if (tablet) "tablet" else "phone"}, sw ${context.resources.configuration.smallestScreenWidthDp}dp")
        return tablet
    }
}
