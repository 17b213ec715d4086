/*
 * Exposes user account actions to the home screen as Rx streams over KCContext: Google account
 * sign-in by updating the device id, and restoring purchases. Sign-in relies on a context listener
 * that reports the operation's outcome and removes itself afterwards. Restore emits the number of
 * restored transactions and shows a result toast.
 */
package com.evdarix.mlks.module.home.interactors

import android.content.Context
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.operations.standard.KCUpdateDeviceIdFromGoogleAccountOperation
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.module.abstracts.BaseContract
import com.evdarix.mlks.utils.RestoreUtils
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

class HomeUserInteractor(
        val configuration: KSConfiguration,
        val applicationContext: Context,
        val kcContext: KCContext
) : BaseContract.Interactor {

    fun isMemberAuthentificationEnabled(): Boolean {
        return configuration.memberEnableAuthentication()
    }

    fun loginWithGoogle(): Completable {
        return Completable.create {
            // The listener is added before the update starts, so the finish or failure event can
            // reach this emitter.
            kcContext.addListener(object : KCUpdateDeviceIdFromGoogleAccountOperation.ContextListener {
                override fun contextDidFailToUpdateDeviceIdFromGoogleAccount(operation: KCUpdateDeviceIdFromGoogleAccountOperation, callback: () -> Unit) {
                    // The listener removes itself on success and on failure, so listeners do not
                    // pile up across calls. The operation's callback is invoked after the emitter
                    // is signalled.
                    kcContext.removeListener(this)
                    it.onError(Throwable("contextDidFailToUpdateDeviceIdFromGoogleAccount"))
                    callback()
                }

                override fun contextDidFinishUpdatingDeviceIdFromGoogleAccount(operation: KCUpdateDeviceIdFromGoogleAccountOperation, callback: () -> Unit) {
                    kcContext.removeListener(this)
                    it.onComplete()
                    callback()
                }

                override fun contextWillStartUpdatingDeviceIdFromGoogleAccount(operation: KCUpdateDeviceIdFromGoogleAccountOperation, callback: () -> Unit) {
                    // The start event is only acknowledged and does not signal the emitter.
                    callback()
                }
            })
            kcContext.updateDeviceIdFromGoogleAccount()
        }
    }

    fun restorePurchases(): Single<Int> {
        return Single.create<Int> {
            val purchaseManager = kcContext.purchaseManager
            if (purchaseManager != null) {
                // The count reported by restoreTransactions is emitted as is. When purchaseManager
                // is null, the Single errors instead.
                purchaseManager.restoreTransactions { numberOfRestoredTransactions ->
                    it.onSuccess(numberOfRestoredTransactions)
                }
            } else {
                it.onError(Throwable("KCContext.purchaseManager doesn't exist"))
            }
        }.observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess {
                    RestoreUtils.showToastForPurchasesRestoredResult(
                            applicationContext,
                            it
                    )
                }
    }
}
