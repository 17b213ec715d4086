/*
 * Runs a logout screen: it shows a loading view, asks the view model for a logout form url and
 * opens that url in a Custom Tab, then treats the data of the Intent that brings the Activity back
 * as the logout result. onCreate picks the step. With no Intent data it starts the flow, and with
 * any data it goes straight to onLogoutResult, while onNewIntent sends later results into the same
 * method. Each Rx chain runs view model work on the io scheduler and touches the view on the main
 * thread. If getting the url fails, the view model's session expired logout takes over, and any
 * error left shows a message with a cancel button that finishes the Activity.
 */
package com.evdarix.mlks.module.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent

import com.evdarix.mlks.R
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.databinding.LoginSsoActivityBinding
import com.evdarix.mlks.module.login.contract.SsoLogoutContract
import com.evdarix.mlks.module.login.viewmodel.SsoLogoutViewModel

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * An Activity to handle logout process
 */
class SsoLogoutActivity : AppCompatActivity(), SsoLogoutContract.View {
    // Members
    lateinit var binding: LoginSsoActivityBinding
    lateinit var mConfiguration: KSConfiguration
    lateinit var mLogoutViewModel: SsoLogoutContract.ViewModel

    /**
     * Holds the subscriptions made in onLogoutStart and onLogoutResult so that onDestroy can drop
     * them.
     */
    val disposables = CompositeDisposable()

    // Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LoginSsoActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val dependencies = (applicationContext as KSApplication).dependencies
        mConfiguration = (applicationContext as KSApplication).appConfiguration

        mLogoutViewModel = SsoLogoutViewModel(
            credentialsRepository = dependencies.credentialsRepository,
            loginRepository = dependencies.loginRepository,
        )
        // Non-null Intent data means this launch is the redirect that carries the logout result,
        // not a fresh start.
        when (val resultUri = intent.data) {
            null -> onLogoutStart()
            else -> onLogoutResult(resultUri)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // clear disposes the held subscriptions so no callback touches the binding after destroy,
        // and it leaves the container usable.
        disposables.clear()
    }

    // INTENT EXTRAS

    companion object {
        val TAG: String = SsoLogoutActivity::class.java.simpleName

        const val RESULT_FAILED = 1029
        const val RESULT_SUCCEED = 1328

        fun newIntent(from: Context) : Intent =
            Intent(from, SsoLogoutActivity::class.java)
                .apply {
                    // NO_HISTORY keeps this Activity off the back stack once the user leaves it,
                    // for example when opening the Custom Tab.
                    addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                }
    }

    /**
     * Cancel either Logout process or any related message/error/loading screen
     * -> go back to latest opened Activity
     */
    override fun onCancelClicked() {
        goToBack()
    }

    override fun showLoading() {
        binding.ssoLoginFallbackView.showLoading()
    }

    /**
     * Go back to latest opened Activity
     */
    override fun goToBack() {
        Log.d(TAG, "goToBack:")
        finish()
    }

    /**
     * First step :
     * - Get Logout Form url
     * - Open Logout Form url in a custom Tab
     * - On error, fall back to the session expired logout
     */
    override fun onLogoutStart() {
        Log.d(TAG, "onLogoutStart:")

        showLoading()
        // Any error from getting or handling the url is replaced by the session expired logout, so
        // showErrorMessage below is reached only when that fallback Completable fails too.
        buildLogoutCompletable()
            .onErrorResumeNext { error ->
                logoutOnSessionExpired(error)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Completion here only means the url was handled. The screen stays on loading
                    // until onLogoutResult or the fallback finishes the Activity.
                    Log.d(TAG, "onLogoutStart: completed")
                },
                { error ->
                    Log.e(TAG, "onLogoutStart: error: $error")
                    showErrorMessage(error)
                },
            )
            .also { disposables.add(it) }
    }

    /**
     * getLogoutFormUrl runs on io, and doOnSuccess routes the url on the main thread.
     * ignoreElement then drops the value so that only completion or error remains.
     */
    fun buildLogoutCompletable() : Completable =
        mLogoutViewModel.getLogoutFormUrl()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { url: String? ->
                if (url.isNullOrEmpty()) {
                    // Uri.EMPTY is non-null, so onLogoutResult passes true to the view model. A
                    // missing url is therefore handled like a returned result, with no form
                    // opened.
                    onLogoutResult(Uri.EMPTY)
                }
                else {
                    openUrl(url)
                }
            }
            .ignoreElement()

    /**
     * On completion, onLogoutSucceed runs on the main thread, so this path finishes the Activity
     * without waiting for a redirect.
     */
    fun logoutOnSessionExpired(throwable: Throwable): Completable =
        mLogoutViewModel.logoutOnSessionExpired(throwable)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete {
                Log.d(TAG, "logoutOnSessionExpired: completed")
                onLogoutSucceed()
            }

    /**
     * Second step : the Logout result is provided as Intent data, either in onCreate or onNewIntent
     */
    override fun onLogoutResult(resultUri: Uri?) {
        Log.d(TAG, "onLogoutResult: resultUri: $resultUri")

        showLoading()
        // Only whether resultUri is null reaches the view model. Redirect data or Uri.EMPTY gives
        // true, and an onNewIntent with no data gives false.
        mLogoutViewModel.onLogoutResult(resultUri != null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    onLogoutSucceed()
                },
                { error ->
                    Log.e(TAG, "onLogoutFailed: error: $error")
                    showErrorMessage(error)
                },
            )
            .also { disposables.add(it) }
    }

    /**
     * Third step : go back to latest opened Activity
     */
    override fun onLogoutSucceed() {
        Log.d(TAG, "onLogoutSucceed")
        goToBack()
    }

    /**
     * Second step Alternative : the Logout result is provided as onNewIntent data
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // intent?.data is null for a null Intent or an Intent without data, which becomes false in
        // onLogoutResult.
        onLogoutResult(intent?.data)
    }

    override fun openUrl(url: String) {
        // A single tint color fills the navigation bar, toolbar and secondary toolbar, and it is
        // set for both the light and dark schemes, so the tab looks the same in either mode.
        val defaultColors = CustomTabColorSchemeParams.Builder()
            .setNavigationBarColor(mConfiguration.navigationTintColor(applicationContext))
            .setToolbarColor(mConfiguration.navigationTintColor(applicationContext))
            .setSecondaryToolbarColor(mConfiguration.navigationTintColor(applicationContext))
            .build()

        CustomTabsIntent.Builder()
            .setShowTitle(false)
            .setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, defaultColors)
            .setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, defaultColors)
            .build()
            .launchUrl(this, Uri.parse(url))
    }

    override fun showErrorMessage(throwable: Throwable) {
        // The error message replaces the loading view, and the cancel button leads through
        // onCancelClicked to finish.
        binding.ssoLoginFallbackView.showMessage(
            imageResId = R.drawable.wow_smiley_svg,
            titleResId = R.string.logout_sso_error_title,
            descriptionResId = R.string.logout_sso_error_message,
        )
        binding.ssoLoginFallbackView.showCancelButton {
            onCancelClicked()
        }
    }
}
