package com.evdarix.mlks.module.base

import android.content.Context

/**
 * A screen of the kiosk; the root activity shows its title in the toolbar.
 */
interface KSModuleInterface {
    fun getTitle(ctx: Context): String?
}
