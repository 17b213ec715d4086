package com.evdarix.mlks.core.ui.loading

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar

/** A spinner centred over the area it covers, shown while content is loading. */
class KSLoadingView(ctx: Context) : FrameLayout(ctx) {
    init {
        addView(ProgressBar(ctx), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}
