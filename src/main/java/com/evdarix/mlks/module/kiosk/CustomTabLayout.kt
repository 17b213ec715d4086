package com.evdarix.mlks.module.kiosk

import android.content.Context
import com.google.android.material.tabs.TabLayout

/** The tabs over the kiosk's title pager: scrollable, as a catalogue can hold many titles. */
class CustomTabLayout(ctx: Context) : TabLayout(ctx) {
    init {
        tabMode = MODE_SCROLLABLE
    }
}
