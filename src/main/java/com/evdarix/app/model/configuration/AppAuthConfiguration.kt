package com.evdarix.app.model.configuration

import android.content.Context
import com.evdarix.lib.mlkc.model.authentication.IAuthConfiguration
import com.evdarix.lib.mlkc.model.authentication.LoginMethod

/**
 * Members sign in with their login and password against the v5 auth server; the manage-account
 * link is offered on the login screen.
 */
class AppAuthConfiguration(val context: Context) : IAuthConfiguration {

    override fun getLoginMethod(): LoginMethod = LoginMethod.LOGIN_PASSWORD_V5

    override fun getForgotPasswordUrl(): String? = "https://www.magazine.example/mot-de-passe-oublie"

    override fun isMemberManageAccountInLogin(): Boolean = true
}
