/*
 * Decides whether a manage-account entry appears on the login screen, and builds its link item,
 * optional header and URL from KSConfiguration, IAuthConfiguration and string resources.
 */
package com.evdarix.mlks.module.login.interactors

import android.content.Context

import com.evdarix.lib.mlkc.model.authentication.IAuthConfiguration
import com.evdarix.mlks.R
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.module.login.models.LoginLinkItemModel
import com.evdarix.mlks.module.login.models.LoginSectionItemModel

class LoginManageAccountInteractor(val context: Context,
                                   val configuration: KSConfiguration,
                                   val authConfiguration: IAuthConfiguration) {

    /**
     * Both conditions must hold: a URL must be configured and the auth configuration's in-login
     * flag must be set.
     */
    fun isEnabled(): Boolean {
        return configuration.memberManageAccountURL() != null && authConfiguration.isMemberManageAccountInLogin()
    }

    fun getItem(): LoginLinkItemModel {
        val message = context.getString(R.string.member_manage_account_message)
        val button = context.getString(R.string.member_manage_account_button_text)
        return LoginLinkItemModel(message, button)
    }

    fun getSectionItem(): LoginSectionItemModel? {
        val name = context.getString(R.string.member_manage_account_title)
        // A blank title string drops the section header by returning null.
        return if (name.isNotBlank()) LoginSectionItemModel(name) else null
    }

    fun getUrl() = configuration.memberManageAccountURL().orEmpty()
}
