/*
 * Decides which login-support links, FAQ and mail, are offered, and builds their button items,
 * section header and FAQ URL from KSConfiguration and string resources.
 */
package com.evdarix.mlks.module.login.interactors

import android.content.Context

import com.evdarix.mlks.R
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.module.login.models.LoginLinkItemModel
import com.evdarix.mlks.module.login.models.LoginSectionItemModel

class LoginSupportInteractor(val context: Context,
                             val configuration: KSConfiguration) {

    fun isFaqEnabled(): Boolean {
        return configuration.memberLoginFaqUrl() != null
    }

    fun isMailEnabled(): Boolean {
        // Mail needs both the contact-button flag and a configured support receiver.
        return configuration.memberLoginContactButton() && configuration.aboutContactSupportReceiver() != null
    }

    fun isEnabled(): Boolean {
        // The support section shows if at least one of the two links is available.
        return isFaqEnabled() || isMailEnabled()
    }

    fun getFaqItem(): LoginLinkItemModel {
        val button = context.getString(R.string.ks_login_support_faq_button)
        // Support items carry no message, only a button label.
        return LoginLinkItemModel(null, button)
    }

    fun getMailItem(): LoginLinkItemModel {
        val button = context.getString(R.string.ks_login_support_mail_button)
        return LoginLinkItemModel(null, button)
    }

    fun getSectionItem(): LoginSectionItemModel {
        return LoginSectionItemModel(context.getString(R.string.ks_login_support_section))
    }

    fun getFaqUrl() = configuration.memberLoginFaqUrl().orEmpty()
}
