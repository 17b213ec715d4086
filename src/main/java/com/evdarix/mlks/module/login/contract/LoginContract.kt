/*
 * Defines the login screen's two sides: the presenter drives the screen through View, and the
 * screen reports a submit of the login form through Presenter's onLoginClicked.
 */
package com.evdarix.mlks.module.login.contract

import com.evdarix.mlks.module.abstracts.BaseContract
import com.evdarix.mlks.module.login.models.LoginItemModel

interface LoginContract {

    interface View : BaseContract.View {
        fun showLogin(items: List<LoginItemModel>)
        fun goToUrl(url: String)
        fun restorePurchase()
        fun goToMailClient()
        fun hideKeyboard()
        fun goToSsoLogin()
    }

    interface Presenter : BaseContract.Presenter {
        fun onLoginClicked(identifier: String?, password: String?)
    }
}
