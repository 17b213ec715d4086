/*
 * Builds login-screen items for restoring purchases and for choosing an account; KSConfiguration
 * flags decide whether each is offered, and string resources from the given Context supply the
 * text.
 */
package com.evdarix.mlks.module.login.interactors

import android.content.Context

import com.evdarix.mlks.R
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.module.login.models.LoginLinkItemModel
import com.evdarix.mlks.module.login.models.LoginSectionItemModel

class LoginGoogleInteractor(val context: Context,
                            val rootActivity: KSRootActivity,
                            val configuration: KSConfiguration) {

    fun isRestorePurchasesAllowed() = configuration.kioskAllowPurchasesRestore()

    fun isAccountSelectionEnabled() = configuration.kioskEnableAccountSelection()

    fun getRestorePurchasesItem(): LoginLinkItemModel {
        val message = context.getString(R.string.ks_account_login_restore_text)
        val button = context.getString(R.string.ks_purchases_restore)
        return LoginLinkItemModel(message, button)
    }

    /**
     * Uses the same message string as the restore-purchases item and differs only in the button
     * label.
     */
    fun getSelectAccountItem(): LoginLinkItemModel {
        val message = context.getString(R.string.ks_account_login_restore_text)
        val button = context.getString(R.string.ks_account_login_restore_button_text)
        return LoginLinkItemModel(message, button)
    }

    /**
     * Returns a header whatever either configuration flag says.
     */
    fun getAccountSelectionSectionItem(): LoginSectionItemModel {
        return LoginSectionItemModel(context.getString(R.string.ks_account_login_restore_title))
    }

}
