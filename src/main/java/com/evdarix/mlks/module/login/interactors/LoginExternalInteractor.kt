/*
 * Reads external-account settings from KSConfiguration to decide whether an external-account entry
 * appears on the login screen, and builds its link item, optional section header and target URL.
 */
package com.evdarix.mlks.module.login.interactors

import android.content.Context

import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.module.login.models.LoginLinkItemModel
import com.evdarix.mlks.module.login.models.LoginSectionItemModel

class LoginExternalInteractor(val context: Context, val configuration: KSConfiguration) {

    fun isEnabled(): Boolean {
        return configuration.memberExternalAccountURL() != null
    }

    fun isButtonEnabled(): Boolean {
        return configuration.memberExternalAccountButtonEnabled()
    }

    fun getItem(): LoginLinkItemModel {
        // When the button flag is off, the label becomes null here and orEmpty below turns it into
        // an empty string.
        val name = if (isButtonEnabled()) configuration.memberExternalAccountButtonText(context) else null
        return LoginLinkItemModel(configuration.memberExternalAccountMessage(context), name.orEmpty())
    }

    fun getSectionItem(): LoginSectionItemModel? {
        val name = configuration.memberExternalAccountTitle(context)
        return name?.let { LoginSectionItemModel(it) }
    }

    fun getUrl() = configuration.memberExternalAccountURL().orEmpty()
}
