/*
 * Limits how often a refresh can run by keeping the time of the last successful refresh and the
 * subscription that is currently running. Callers check canRefresh first, then hand a Single or
 * Completable to one of the safeSubscribe overloads. Each overload subscribes on the io scheduler,
 * keeps the Disposable while the work runs and clears it in doFinally. Each overload except the
 * last sets the date only on success. invalidate cancels the running work and clears the date, so
 * the next canRefresh returns true.
 */
package com.evdarix.dependencyinjection.repository.refresh

import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Date

abstract class RefreshState {

    /**
     * Null means no refresh has been recorded yet, or invalidate cleared it; canRefresh treats
     * null as due.
     */
    var lastRefreshDate: Date? = null
    /**
     * 5 * 60 * 1000 = 300000 milliseconds.
     */
    val refreshInterval: Long = 5 * 60 * 1000 // 5 minutes
    /**
     * While this is non-null and not disposed, a refresh counts as running and canRefresh returns
     * false.
     */
    var disposable: Disposable? = null

    /**
     * The check is strictly greater, so a refresh 240000 ms ago or exactly 300000 ms ago gives
     * false, and one 300001 ms ago gives true.
     */
    open fun canRefresh(): Boolean {
        if (disposable != null && !disposable!!.isDisposed) {
            return false
        }
        if (lastRefreshDate == null || (Date().time - lastRefreshDate!!.time) > refreshInterval) {
            return true
        }
        return false
    }

    /**
     * Disposing cancels any running subscription, and clearing the date makes the next canRefresh
     * call return true.
     */
    fun invalidate() {
        disposable?.dispose()
        lastRefreshDate = null
    }

    fun updateLastRefresh() {
        lastRefreshDate = Date()
    }

    fun <T : Any> safeSubscribe(
        single: Single<T>,
        emitter: CompletableEmitter
    ) {
        // The Disposable is stored so canRefresh can block a second refresh while this one runs;
        // doFinally sets it back to null once the work ends.
        disposable = single
                .doFinally {
                    disposable = null
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe { result, throwable ->
                    if (throwable != null) {
                        throwable.printStackTrace()
                        // The date stays unchanged on failure, so canRefresh allows a retry right
                        // away.
                        emitter.onError(throwable)
                    } else {
                        lastRefreshDate = Date()
                        emitter.onComplete()
                    }
                }
    }

    fun <T : Any> safeSubscribe(
        single: Single<T>
    ) {
        // Works like the emitter overload, but failures are only printed and nothing is told of
        // the outcome.
        disposable = single
                .doFinally {
                    disposable = null
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe { result, throwable ->
                    if (throwable != null) {
                        throwable.printStackTrace()
                    } else {
                        lastRefreshDate = Date()
                    }
                }
    }

    fun safeSubscribe(
        completable: Completable,
        emitter: CompletableEmitter
    ) {
        disposable = completable
                .doFinally {
                    disposable = null
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                               // The date is set before the emitter completes, so code that runs
                               // on completion already sees the new time.
                               lastRefreshDate = Date()
                               emitter.onComplete()
                           }, {
                               // Error
                               emitter.onError(it)
                           })
    }

    fun safeSubscribe(
        completable: Completable
    ) {
        // With no observeOn, the callbacks run off the main thread. doFinally sets the date on
        // success and on error alike, so a failed run also starts the 5-minute wait.
        disposable = completable
                .doFinally {
                    disposable = null
                    lastRefreshDate = Date()
                }
                .subscribeOn(Schedulers.io())
                .subscribe({
                           }, {
                               // Error
                               it?.printStackTrace()
                           })
    }
}
