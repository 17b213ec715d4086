/*
 * Installs a process-wide RxJava error handler when the class is constructed. Errors RxJava cannot
 * deliver then reach handleError. NullPointerException, IllegalArgumentException and
 * IllegalStateException are passed on to the current thread's uncaught-exception handler. Every
 * throwable is then logged.
 */
package com.evdarix.app

import androidx.compose.runtime.internal.StabilityInferred
import com.evdarix.lib.mlkc.utilities.logger.Log
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import java.io.IOException

@StabilityInferred(parameters = 1)
class RXErrorHandler {

    init {
        // This replaces any handler set earlier, so building a second instance only sets the same
        // handler again.
        RxJavaPlugins.setErrorHandler(::handleError)
    }

    companion object {
        fun handleError(throwable: Throwable?) {
            if (throwable is UndeliverableException || throwable is IOException || throwable is InterruptedException) {
                // Not forwarded, only logged below
            } else if (throwable is NullPointerException || throwable is IllegalArgumentException) {
                // Nothing is forwarded when the thread has no handler. The !! cannot fail, because
                // the type check already excludes null.
                Thread.currentThread().uncaughtExceptionHandler?.uncaughtException(
                    Thread.currentThread(),
                    throwable!!
                )
            } else if (throwable is IllegalStateException) {
                Thread.currentThread().uncaughtExceptionHandler?.uncaughtException(
                    Thread.currentThread(),
                    throwable!!
                )
            }
            // This runs for every branch, including after forwarding and for a null throwable.
            Log.e(
                "RXErrorHandler",
                "Undeliverable exception received, not sure what to do",
                throwable
            )
        }
    }
}
