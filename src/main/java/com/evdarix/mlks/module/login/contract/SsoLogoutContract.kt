package com.evdarix.mlks.module.login.contract

import android.net.Uri

import com.evdarix.mlks.module.abstracts.BaseContract

import io.reactivex.Completable
import io.reactivex.Single

interface SsoLogoutContract {

    interface View : BaseContract.View {
        fun showLoading()
        fun goToBack()
        fun onCancelClicked()
        fun onLogoutStart()
        fun onLogoutResult(resultUri: Uri?)
        fun onLogoutSucceed()
        fun openUrl(url: String)
        fun showErrorMessage(throwable: Throwable)
    }

    interface ViewModel {
        /**
         * Emits the logout form URL; empty when there is no form to show.
         */
        fun getLogoutFormUrl(): Single<String>
        /**
         * Logs out locally when the session can no longer be refreshed.
         */
        fun logoutOnSessionExpired(throwable: Throwable): Completable
        /**
         * Completes once the logout is done, or fails when it was cancelled.
         */
        fun onLogoutResult(hasSucceed: Boolean): Completable
    }
}
