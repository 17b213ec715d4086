/*
 * Runs one task at a time on a single background thread, in the order submitted, and posts each
 * result to the main thread's looper.
 */
package com.evdarix.reader.network

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BackgroundExecutor {

  private val executorService: ExecutorService = Executors.newSingleThreadExecutor()
  private val mainHandler = Handler(Looper.getMainLooper())

  fun <T> execute(inBackground: () -> T, inForeground: (T) -> Unit) {
    executorService.execute {
      val backgroundValue = inBackground()
      mainHandler.post { inForeground(backgroundValue) }
    }
  }

  /**
   * Lets tasks already queued finish, but accepts no new ones.
   */
  fun finalize() {
    if (!executorService.isShutdown) executorService.shutdown()
  }
}
