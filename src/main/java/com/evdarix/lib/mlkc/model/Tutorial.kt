package com.evdarix.lib.mlkc.model

import android.view.View
import androidx.annotation.LayoutRes

/**
 * One page of the tutorial: the layout to inflate and the function that fills the inflated view.
 */
data class Tutorial(@LayoutRes val layoutId: Int, val bindView: (View) -> Unit)
