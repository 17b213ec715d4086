/*
 * Pairs a view and a view model for a login run through an external form: the view model supplies
 * the form URL and consumes the result Uri as a Completable, while the view shows progress, errors
 * and navigation.
 */
package com.evdarix.mlks.module.login.contract

import android.net.Uri

import com.evdarix.mlks.module.abstracts.BaseContract

import io.reactivex.Completable
import io.reactivex.Single

interface SsoLoginContract {

    interface View : BaseContract.View {
        fun showLoading()
        fun onLoginStart(externalParameters: String? = null)
        fun showErrorMessage(throwable: Throwable)
        fun onLoginResult(resultUri: Uri?)
        fun onLoginSucceed()
        fun onCancelClicked()
        fun goToBack()
        fun openUrl(url: String)
    }

    interface ViewModel {
        fun onLoginResult(resultUri: Uri?): Completable
        fun getLoginFormUrl(externalParameters: String? = null): Single<String>
    }
}
