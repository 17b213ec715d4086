/*
 * Visibility setters, as top-level functions plus a View extension calling them.
 */
package com.evdarix.components.utils

import android.view.View

fun visible(view: View) {
    view.visibility = View.VISIBLE
}

fun gone(view: View) {
    view.visibility = View.GONE
}

@JvmName("makeVisible")
fun View.visible() {
    visible(this)
}
