/*
 * Builds the signed-in member's account screen in code and drives sign-out from it. onCreateView
 * stacks member cards, a logout button and, depending on configuration, restore-purchases,
 * external-account and manage-account sections in a scrolling column. Logout is one Rx chain. On
 * the main thread it checks for pending downloads and may ask the user to confirm cancelling them.
 * On an io thread it signs out according to the configured login method, then back on the main
 * thread it swaps in the sign-in screen if no authenticated member remains. The companion object
 * holds the click handlers and chain steps, each taking the fragment as an explicit argument, and
 * onResume repeats the sign-in check.
 */
package com.evdarix.mlks.module.account

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import com.evdarix.dependencyinjection.DIModule
import com.evdarix.dependencyinjection.DIProvider
import com.evdarix.lib.mlkc.dependencies.repository.ILoginRepository
import com.evdarix.lib.mlkc.model.KCIssueRelease
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.model.authentication.IAuthConfiguration
import com.evdarix.lib.mlkc.model.authentication.LoginMethod
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.R
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.core.ui.form.KSButtonPrimary
import com.evdarix.mlks.core.ui.form.KSLabeledText
import com.evdarix.mlks.module.account.usecase.LogoutUseCase
import com.evdarix.mlks.module.base.KSFragment
import com.evdarix.mlks.module.login.SsoLogoutActivity
import com.evdarix.mlks.utils.KSActionsUtils
import com.evdarix.mlks.utils.RestoreUtils
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class KSMemberInfoFragment : KSFragment() {

    companion object {
        /**
         * Used as the log tag by logLogoutCompleted and logLogoutError.
         */
        val TAG = KSMemberInfoFragment::class.java.simpleName

        /**
         * Turns the warning dialog into the value of the Single created by
         * confirmDownloadCancellation. OK emits true after removing downloads, while Cancel or
         * dismissing the dialog emits false, so each way the user closes it yields exactly one
         * value.
         */
        fun showLogoutWarningDialog(
            fragment: KSMemberInfoFragment,
            emitter: SingleEmitter<Boolean>
        ) {
            AlertDialog.Builder(fragment.rootActivity)
                .setMessage(R.string.ks_core_popup_warning_logout_will_cancel_download)
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    onLogoutConfirmed(fragment, emitter, dialog, which)
                }
                .setNegativeButton(android.R.string.cancel) { dialog, which ->
                    onLogoutCancelled(
                        emitter,
                        dialog,
                        which
                    )
                }
                .setOnCancelListener { emitter.onSuccess(false) }
                .show()
        }

        /**
         * Downloads are removed before true is emitted, so they are gone from the main thread
         * before the chain moves on to the io thread for sign-out.
         */
        fun onLogoutConfirmed(
            fragment: KSMemberInfoFragment,
            emitter: SingleEmitter<Boolean>,
            dialog: DialogInterface,
            which: Int
        ) {
            fragment.removeActiveDownloads()
            emitter.onSuccess(true)
        }

        fun onLogoutCancelled(
            emitter: SingleEmitter<Boolean>,
            dialog: DialogInterface,
            which: Int
        ) {
            // False makes logoutByAuthMethod complete without signing out; showLoginIfSignedOut
            // then still finds the member and leaves the screen in place.
            emitter.onSuccess(false)
        }

        fun onLogoutButtonClicked(fragment: KSMemberInfoFragment, v: View?) {
            fragment.startLogout()
        }

        fun onRestorePurchasesClicked(fragment: KSMemberInfoFragment, view: View?) {
            // Asserts the root activity is present; the restore needs both its application context
            // and the purchase manager from its kcContext.
            val applicationContext = fragment.mRootActivity!!.applicationContext
            RestoreUtils.restore(applicationContext, fragment.mRootActivity!!.kcContext.purchaseManager)
        }

        fun onExternalAccountClicked(fragment: KSMemberInfoFragment, appConfiguration: KSConfiguration, v: View?) {
            // onCreateView only adds the button that calls this when this URL is non-null.
            fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appConfiguration.memberExternalAccountManagementUrl())))
        }

        fun onManageAccountClicked(fragment: KSMemberInfoFragment, appConfiguration: KSConfiguration, v: View?) {
            fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appConfiguration.memberManageAccountURL())))
        }

        /**
         * Gives the go/no-go for sign-out. No authenticated member gives false, because there is
         * nothing to sign out. A member with nothing pending gives true at once. Otherwise the
         * user decides through the dialog: for example, with a download running, OK gives true and
         * Cancel gives false.
         */
        fun checkPendingDownloads(member: KCMember?, fragment: KSMemberInfoFragment): Single<Boolean> = if (member == null) {
            Single.just(false)
        } else {
            if (Utils.isAnyPendingDownloadOrInstallation()) {
                fragment.confirmDownloadCancellation()
            } else {
                Single.just(true)
            }
        }

        /**
         * Turns the decision into sign-out work. OAUTH2_V5 does no sign-out here and only opens
         * the SSO logout screen. LOGIN_PASSWORD_V5 goes through LogoutUseCase with the credentials
         * repository, and every other method calls loginRepository.logout().
         */
        fun logoutByAuthMethod(
            authConfiguration: IAuthConfiguration,
            dependencyProvider: DIModule,
            loginRepository: ILoginRepository,
            fragment: KSMemberInfoFragment, shouldLogout: Boolean
        ): CompletableSource =
            if (shouldLogout) {
                when (authConfiguration.loginMethod) {
                    // The chain is on an io thread here, so it switches to the main thread before
                    // starting the activity. It completes as soon as the screen is launched, so
                    // the follow-up check usually still finds the member, and the switch to
                    // sign-in happens in onResume when the user comes back.
                    LoginMethod.OAUTH2_V5 ->
                        Completable.complete()
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnComplete { launchSsoLogout(fragment) }

                    LoginMethod.LOGIN_PASSWORD_V5 ->
                        LogoutUseCase(dependencyProvider.credentialsRepository, loginRepository).logoutMemberV5()

                    else ->
                        loginRepository.logout()
                }
            } else {
                // Declined or nothing to sign out: completes with no side effects.
                Completable.complete()
            }

        fun launchSsoLogout(fragment: KSMemberInfoFragment) {
            fragment.startSsoLogout()
        }

        fun logLogoutCompleted() {
            Log.d(TAG, "onLogoutClicked: completed")
        }

        /** Signed out (here or by the SSO logout screen): the sign-in screen takes this one's place. */
        fun showLoginIfSignedOut(fragment: KSMemberInfoFragment) {
            // The isResumed guard defers the replacement while another screen, such as the SSO
            // logout, is in front; onResume runs this check again on return.
            if (fragment.isResumed && KCMember.getMainAuthenticatedMember() == null) {
                fragment.rootActivity.replaceWithLogin()
            }
        }

        fun logLogoutError(error: Throwable) {
            // Errors are only logged; the user gets no message and stays on this screen.
            Log.e(TAG, "onLogoutClicked: error: ${error.message}")
            error.printStackTrace()
        }

    }


    /**
     * Single.create shows the dialog anew on each subscription. startLogout subscribes on the main
     * thread, so the dialog is built on the UI thread.
     */
    fun confirmDownloadCancellation(): Single<Boolean> {
        return Single.create { emitter ->
            showLogoutWarningDialog(this@KSMemberInfoFragment, emitter)
        }
    }

    fun removeActiveDownloads() {
        // Releases that are downloading, paused, queued, installing or downloaded
        val realm = Utils.getRealmInstance()
        // rawStatus stores the status as an int, so each Status is converted with toInt and the
        // five matches are ORed together.
        val activeStatusesReleases = realm.where(KCIssueRelease::class.java)
                .equalTo("rawStatus", KCIssueRelease.Status.DOWNLOADING.toInt()).or()
                .equalTo("rawStatus", KCIssueRelease.Status.PAUSED.toInt()).or()
                .equalTo("rawStatus", KCIssueRelease.Status.QUEUED.toInt()).or()
                .equalTo("rawStatus", KCIssueRelease.Status.INSTALLING.toInt()).or()
                .equalTo("rawStatus", KCIssueRelease.Status.DOWNLOADED.toInt())
                .findAll()

        activeStatusesReleases.forEach {
            // Releases without a parent issue are skipped. Removal works per issue, so an issue
            // with two matching releases has removeIssueContent called twice.
            if(it.parentIssue != null) {
                KSActionsUtils.removeIssueContent(
                        rootActivity.kcContext,
                        it.parentIssue!!
                )
            }
        }
    }

    fun startSsoLogout() {
        startActivity(SsoLogoutActivity.newIntent(requireContext()))
    }

    fun startLogout() {
        // Without an application that provides dependencies, tapping logout does nothing.
        if (rootActivity.applicationContext !is DIProvider) {
            return
        }

        val dependencyProvider = (rootActivity.applicationContext as DIProvider).dependencies
        val loginRepository = dependencyProvider.loginRepository
        // The member is read once here; checkPendingDownloads decides from this snapshot, not from
        // the state at subscription time.
        val member = KCMember.getMainAuthenticatedMember()

        val authConfiguration = dependencyProvider.authConfiguration

        // The defer and subscribeOn run the check, and any dialog, on the main thread at
        // subscription. The first observeOn moves the sign-out call to io, and the second brings
        // the result handlers back to the main thread, where they may replace the screen.
        val disposable = Single.defer { checkPendingDownloads(member, this) }
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(Schedulers.io())
            .flatMapCompletable { shouldLogout ->
                logoutByAuthMethod(
                    authConfiguration,
                    dependencyProvider,
                    loginRepository,
                    this,
                    shouldLogout
                )
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { logLogoutCompleted(); showLoginIfSignedOut(this) },
                { error ->
                    logLogoutError(
                        error
                    )
                }
            )

        // Held with the fragment's other subscriptions rather than left unreferenced.
        mDisposables.add(disposable)
    }

    override fun getTitle(ctx: Context): String {
        return ctx.getString(R.string.ks_account_title)
    }

    override fun onResume() {
        super.onResume()
        // Covers returning from the SSO logout screen after the chain has already completed.
        showLoginIfSignedOut(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // No root activity means no view, since every widget below is built from it.
        if (mRootActivity == null) {
            return null
        }

        // Converts 10dp to pixels, rounded half to even by rint: density 2.75 gives 27.5, which
        // becomes 28; density 1.5 gives 15. Used for margins, padding and spacer heights.
        val margin = Math.rint((10 * resources.displayMetrics.density).toDouble()).toFloat().toInt()

        val appConfiguration = mRootActivity!!.appConfiguration

        val scrollView = ScrollView(mRootActivity)
        scrollView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val linearLayout = LinearLayout(mRootActivity)
        linearLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        linearLayout.setPadding(
                appConfiguration.themeDefaultPadding(mRootActivity!!),
                appConfiguration.themeDefaultPadding(mRootActivity!!),
                appConfiguration.themeDefaultPadding(mRootActivity!!),
                appConfiguration.themeDefaultPadding(mRootActivity!!)
        )
        linearLayout.orientation = LinearLayout.VERTICAL
        scrollView.addView(linearLayout)

        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(margin, margin, margin, margin)

        val member = KCMember.getMainAuthenticatedMember()
        if (member != null) {
            // A null or empty login hides the login row.
            val hasLogin = !(member.login.isNullOrEmpty())
            // Keys are shown as labels; values are key paths that memberInfoForKeyPath resolves
            // into the text to show.
            val accountFields: Map<String, String>? = appConfiguration.memberDisplayedInfos()
            // True for any non-null map, even an empty one. The first card is added whenever a
            // member exists, so with neither login nor fields it stays empty.
            val hasFields = accountFields != null

            val cardView = CardView(mRootActivity!!)
            cardView.setPadding(margin, margin, margin, margin)
            linearLayout.addView(cardView)

            val parentLayout = LinearLayout(mRootActivity)
            parentLayout.orientation = LinearLayout.VERTICAL
            cardView.addView(parentLayout)

            if (hasLogin || hasFields) {
                val textView = TextView(mRootActivity)
                textView.setText(R.string.ks_account_member_form_title)
                textView.setTextColor(appConfiguration.themeH3Color())
                textView.setTextSize(appConfiguration.themeH3FontSize(requireContext()))
                textView.setTypeface(appConfiguration.themeH3FontFace(mRootActivity!!))
                textView.setPadding(margin, margin, margin, margin)
                parentLayout.addView(textView)
            }

            if (hasLogin) {
                val labeledText = KSLabeledText(mRootActivity!!)
                labeledText.layoutParams = layoutParams
                labeledText.setLabel(R.string.ks_account_member_form_label_login)
                labeledText.setText(member.login)
                parentLayout.addView(labeledText)
            }
            // Account info goes in a second card, added after the login card in the same column.
            if (accountFields != null) {
                val cardView2 = CardView(mRootActivity!!)
                cardView2.setPadding(margin, margin, margin, margin)
                linearLayout.addView(cardView2)

                val parentLayout2 = LinearLayout(mRootActivity)
                parentLayout2.orientation = LinearLayout.VERTICAL
                cardView2.addView(parentLayout2)

                val textView2 = TextView(mRootActivity)
                textView2.setText(R.string.ks_account_member_form_account_info)
                textView2.setTextColor(appConfiguration.themeH3Color())
                textView2.setTextSize(appConfiguration.themeH3FontSize(requireContext()))
                textView2.setTypeface(appConfiguration.themeH3FontFace(mRootActivity!!))
                textView2.setPadding(margin, margin, margin, margin)
                parentLayout2.addView(textView2)

                // Entries whose key path resolves to null are skipped, so an empty map, or one
                // where no path resolves, leaves a card holding only its title.
                for (entry in accountFields.entries) {
                    val key = entry.key
                    val value = appConfiguration.memberInfoForKeyPath(entry.value)

                    if (value != null) {
                        val labeledText = KSLabeledText(mRootActivity!!)
                        labeledText.layoutParams = layoutParams
                        labeledText.setLabel(key)
                        labeledText.setText(value)
                        parentLayout2.addView(labeledText)
                    }
                }
            }
        }

        // Two spacers of margin height, separating the cards from the logout button by twice the
        // margin.
        var view = View(mRootActivity)
        view.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, margin)
        linearLayout.addView(view)

        view = View(mRootActivity)
        view.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, margin)
        linearLayout.addView(view)

        val btnLogout = KSButtonPrimary(mRootActivity!!)
        btnLogout.setText(R.string.ks_account_member_form_logout_button_text)
        btnLogout.setOnClickListener { v -> onLogoutButtonClicked(this, v) }
        linearLayout.addView(btnLogout)

        view = View(mRootActivity)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, margin)
        linearLayout.addView(view)

        // Restore appears only when the configuration allows it; the spacer below is added either
        // way.
        if (appConfiguration.kioskAllowPurchasesRestore()) {
            val restoreButton = KSButtonPrimary(mRootActivity!!)
            restoreButton.setText(R.string.ks_purchases_restore)
            restoreButton.setOnClickListener { v -> onRestorePurchasesClicked(this, v) }
            linearLayout.addView(restoreButton)
        }

        view = View(mRootActivity)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, margin)
        linearLayout.addView(view)

        // A non-null URL adds a title, a message, a spacer and the button that opens it.
        if (appConfiguration.memberExternalAccountManagementUrl() != null) {
            var externalAccountButton = TextView(requireContext())
            externalAccountButton.setTextColor(appConfiguration.themeH1Color())
            externalAccountButton.setTypeface(appConfiguration.themeH1FontFace(requireContext()))
            externalAccountButton.textSize = appConfiguration.themeH1FontSize()
            externalAccountButton.text = appConfiguration.memberExternalAccountManagementTitle()
            linearLayout.addView(externalAccountButton)

            externalAccountButton = TextView(requireContext())
            externalAccountButton.setTextColor(appConfiguration.themeH3Color())
            externalAccountButton.setTypeface(appConfiguration.themeH3FontFace(requireContext()))
            externalAccountButton.textSize = appConfiguration.themeH3FontSize(requireContext())
            externalAccountButton.text = appConfiguration.memberExternalAccountManagementMessage()
            linearLayout.addView(externalAccountButton)

            val spacerView = View(requireContext())
            spacerView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                margin
            )
            linearLayout.addView(spacerView)

            val accountButton = KSButtonPrimary(mRootActivity!!)
            accountButton.setText(appConfiguration.memberExternalAccountManagementButtonText())
            accountButton.setOnClickListener { v -> onExternalAccountClicked(this, appConfiguration, v) }
            linearLayout.addView(accountButton)
        }



        if (appConfiguration.memberManageAccountURL() != null) {
            val infoTitle = requireContext().getString(R.string.member_manage_account_title)
            val infoContent = requireContext().getString(R.string.member_manage_account_message)

            // The spacers above and below the texts appear only when at least one string is
            // non-blank; if both are blank, only the button remains.
            if(!(infoTitle.isBlank() && infoContent.isBlank())) {
                val emptyViewBox = View(requireContext())
                emptyViewBox.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, margin)
                linearLayout.addView(emptyViewBox)
            }

            if (!infoTitle.isBlank()) {
                var labelText = TextView(requireContext())
                labelText.setTextColor(appConfiguration.themeH1Color())
                labelText.setTypeface(appConfiguration.themeH1FontFace(requireContext()))
                labelText.textSize = appConfiguration.themeH1FontSize()
                labelText.text = infoTitle
                linearLayout.addView(labelText)
            }

            if (!infoContent.isBlank()) {
                var labelText = TextView(requireContext())
                labelText.setTextColor(appConfiguration.themeH3Color())
                labelText.setTypeface(appConfiguration.themeH3FontFace(requireContext()))
                labelText.textSize = appConfiguration.themeH3FontSize(requireContext())
                labelText.text = infoContent
                linearLayout.addView(labelText)
            }

            if(!(infoTitle.isBlank() && infoContent.isBlank())) {
                val emptyViewBox = View(requireContext())
                emptyViewBox.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, margin)
                linearLayout.addView(emptyViewBox)
            }

            // Shown whenever the URL is non-null, whatever the two strings contain.
            val buttonManageAccount = KSButtonPrimary(mRootActivity!!)
            buttonManageAccount.setText(R.string.member_manage_account_button_text)
            buttonManageAccount.setOnClickListener { v -> onManageAccountClicked(this, appConfiguration, v) }
            linearLayout.addView(buttonManageAccount)
        }

        // The scroll view is the fragment's root, wrapping the vertical column built above.
        return scrollView
    }
}
