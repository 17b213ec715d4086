/*
 * Runs actions on the main looper or on a fresh thread; the result variant catches exceptions and
 * reports the outcome on the main thread.
 */
package com.evdarix.lib.mlkc.utilities

import android.os.Handler
import android.os.Looper

fun runOnUiThread(action: () -> Unit): Boolean =
        Handler(Looper.getMainLooper()).post { action() }

fun runOnBGThread(action: () -> Unit) =
        Thread { action() }.start()

fun <T> runOnBGThread(action: () -> T, completion: ((Result<T>) -> Unit)? = null) {
    Thread {
        val result = try {
            Result.success(action())
        } catch (e: Exception) {
            Result.failure<T>(e)
        }
        // The completion is delivered on the main thread.
        completion?.let { runOnUiThread { it(result) } }
    }.start()
}
