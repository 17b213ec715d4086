/*
 * Runs a block on a new thread or posts it to the main thread.
 */
package com.evdarix.onereader.utils

import android.os.Handler
import android.os.Looper

fun runOnBGThread(action: () -> Unit) = Thread(action).start()

fun runOnUiThread(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}
