/*
 * Builds the login screen's item list from five interactors and connects each item's click
 * callbacks to navigation on the view. updateView joins the sections in a fixed order: login form,
 * external account, Google account, manage account, then support. It passes the flat list to
 * showLogin, and it runs when the view is created. Each builder reads the interactor flags at call
 * time, so calling updateView again rebuilds the list from the current settings. Submitting the
 * form goes through onLoginClicked, which chooses the request by the configured login method.
 */
package com.evdarix.mlks.module.login.presenter

import com.evdarix.lib.mlkc.model.authentication.LoginMethod
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.module.abstracts.BasePresenter
import com.evdarix.mlks.module.login.contract.LoginContract
import com.evdarix.mlks.module.login.interactors.LoginExternalInteractor
import com.evdarix.mlks.module.login.interactors.LoginGoogleInteractor
import com.evdarix.mlks.module.login.interactors.LoginMailInteractor
import com.evdarix.mlks.module.login.interactors.LoginManageAccountInteractor
import com.evdarix.mlks.module.login.interactors.LoginSupportInteractor
import com.evdarix.mlks.module.login.models.LoginItemModel

class LoginPresenter(
        view: LoginContract.View,
        val externalAccountInteractor: LoginExternalInteractor,
        val manageAccountInteractor: LoginManageAccountInteractor,
        val googleInteractor: LoginGoogleInteractor,
        val loginInteractor: LoginMailInteractor,
        val supportInteractor: LoginSupportInteractor
) : BasePresenter<LoginContract.View>(view), LoginContract.Presenter {

    /**
     * When disabled this gives an empty list; otherwise it holds the section header and the button
     * item, and listOfNotNull drops whichever of the two is null.
     */
    fun getExternalAccountItems(): List<LoginItemModel> = if (externalAccountInteractor.isEnabled()) {
        listOfNotNull(
                externalAccountInteractor.getSectionItem(),
                externalAccountInteractor.getItem().apply {
                    buttonClickListener = { mView.goToUrl(externalAccountInteractor.getUrl()) }
                }
        )
    } else {
        listOf()
    }

    fun getGoogleAccount(): List<LoginItemModel> = mutableListOf<LoginItemModel>().apply {
        // The header is added if either option is on, so with account selection enabled and
        // restore disallowed the list holds only the header.
        if (googleInteractor.isAccountSelectionEnabled() || googleInteractor.isRestorePurchasesAllowed()) {
            add(googleInteractor.getAccountSelectionSectionItem())
        }
        if (googleInteractor.isRestorePurchasesAllowed()) {
            add(googleInteractor.getRestorePurchasesItem().apply { buttonClickListener = { mView.restorePurchase() } })
        }
    }

    fun getLoginItem(): List<LoginItemModel> = loginInteractor.getLoginItem().apply {
        // Both callbacks are set on the single login item, which is then wrapped as a one-element
        // list so it can be joined with the other sections.
        loginClickListener = { login, password -> onLoginClicked(login, password) }
        resetPasswordClickListener = { mView.goToUrl(loginInteractor.getResetPasswordUrl()) }
    }.run { listOf(this) }


    fun getManageAccountItems(): List<LoginItemModel> = if (manageAccountInteractor.isEnabled()) {
        listOfNotNull(
                manageAccountInteractor.getSectionItem(),
                manageAccountInteractor.getItem().apply {
                    buttonClickListener = { mView.goToUrl(manageAccountInteractor.getUrl()) }
                }
        )
    } else {
        listOf()
    }

    fun getSupportItems(): List<LoginItemModel> = mutableListOf<LoginItemModel>().apply {
        if (supportInteractor.isEnabled()) {
            add(supportInteractor.getSectionItem())
        }
        // The support header, FAQ item and mail item each depend on their own flag, so the FAQ or
        // mail item can appear without the header.
        if (supportInteractor.isFaqEnabled()) {
            add(supportInteractor.getFaqItem().apply {
                buttonClickListener = { mView.goToUrl(supportInteractor.getFaqUrl()) }
            })
        }
        if (supportInteractor.isMailEnabled()) {
            supportInteractor.getMailItem().buttonClickListener = { mView.goToMailClient() }
            add(supportInteractor.getMailItem())
        }
    }

    override fun onLoginClicked(identifier: String?, password: String?) {
        mView.hideKeyboard()
        // The keyboard is hidden whatever the method. Null inputs become empty strings, and the
        // subscriber-number login sends only the identifier. OAuth2 hands off to the view's SSO
        // screen, and any other method is only logged, so nothing is sent.
        when (val loginMethod = loginInteractor.getLoginMethod()) {
            LoginMethod.LOGIN_PASSWORD_V5 -> loginInteractor.loginWithPasswordV5(identifier.orEmpty(), password.orEmpty())
            LoginMethod.LOGIN_PASSWORD_V4 -> loginInteractor.loginWithPasswordV4(identifier.orEmpty(), password.orEmpty())
            LoginMethod.SUBSCRIBER_NUMBER_V4 -> loginInteractor.loginWithSubscriberNumberV4(identifier.orEmpty())
            LoginMethod.OAUTH2_V5 -> mView.goToSsoLogin()
            else -> Log.d(TAG, "onLoginClicked: unknown login method: $loginMethod")
        }
    }

    override fun onViewCreated() {
        super.onViewCreated()
        updateView()
    }

    fun updateView() {
        mView.showLogin(
                listOf(
                        getLoginItem(),
                        getExternalAccountItems(),
                        getGoogleAccount(),
                        getManageAccountItems(),
                        getSupportItems()
                ).flatten()
        )
    }

    companion object {
        val TAG = LoginPresenter::class.java.simpleName
    }
}
