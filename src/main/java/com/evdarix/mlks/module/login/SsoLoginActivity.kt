package com.evdarix.mlks.module.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent

import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.R
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.databinding.LoginSsoActivityBinding
import com.evdarix.mlks.module.login.contract.SsoLoginContract
import com.evdarix.mlks.module.login.viewmodel.SsoLoginViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * An Activity to handle the 3 steps login process :
 *
 * - First step :
 *   - Get Login Form url
 *   - Open Login Form url in a custom Tab
 *
 * - Second step :
 *   - Resolve the Login result returned as Intent data
 *
 * - Third step :
 *   - Post the finish login event with the authenticated Member
 *   - Go back to latest opened Activity
 */
class SsoLoginActivity : AppCompatActivity(), SsoLoginContract.View {
    // Members
    lateinit var binding: LoginSsoActivityBinding
    lateinit var mConfiguration: KSConfiguration
    lateinit var mLoginViewModel: SsoLoginContract.ViewModel

    /**
     * Holds every request started here so onDestroy can dispose them all at once.
     */
    val disposables = CompositeDisposable()

    // Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LoginSsoActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Throws ClassCastException if the application class is not KSApplication.
        val dependencies = (applicationContext as KSApplication).dependencies
        mConfiguration = (applicationContext as KSApplication).appConfiguration

        // Null when newIntent was called without external parameters, because the extra is only
        // put when they are non-null.
        val external = intent.getStringExtra(EXTERNAL_RAW_PARAMETERS_KEY)
        mLoginViewModel = SsoLoginViewModel(
            credentialsRepository = dependencies.credentialsRepository,
            memberRepository = dependencies.memberRepository,
            rightsRepository = dependencies.rightsRepository,
        )
        // No data means a fresh login start; data means the login redirect has come back into this
        // Activity.
        when (val resultUri = intent.data) {
            null -> onLoginStart(external)
            else -> onLoginResult(resultUri)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes pending requests so their callbacks never update the views of a destroyed
        // Activity.
        disposables.clear()
    }

    // INTENT EXTRAS

    companion object {
        val TAG: String = SsoLoginActivity::class.java.simpleName

        const val EXTERNAL_RAW_PARAMETERS_KEY = "EXTERNAL_KEY"

        const val REQUEST_CODE = 4394
        const val RESULT_FAILED = 1029
        const val RESULT_SUCCEED = 1328

        fun newIntent(from: Context, externalParameters: String? = null) : Intent =
            Intent(from, SsoLoginActivity::class.java)
                .apply {
                    // The Activity is not kept in history, so it finishes once the Custom Tab
                    // covers it; the login result then reaches a new instance through onCreate.
                    addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    // external parameters to add to Login Form request
                    externalParameters?.also {
                        putExtra(EXTERNAL_RAW_PARAMETERS_KEY, it)
                    }
                }
    }

    /**
     * Cancel either Login process or any related message/error/loading screen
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
     * - Get Login Form url
     * - Open Login Form url in a custom Tab
     */
    override fun onLoginStart(externalParameters: String?) {
        Log.d(TAG, "onLoginStart: external:$externalParameters")

        showLoading()
        mLoginViewModel
            .getLoginFormUrl(externalParameters)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { url ->
                    Log.d(TAG, "onLoginStart: login form url: $url")
                    // After the tab opens, nothing more happens here; the flow resumes only when
                    // the result comes back as Intent data.
                    openUrl(url)
                },
                { error ->
                    Log.e(TAG, "onLoginStart: error: $error")
                    showErrorMessage(error)
                },
            )
            .also { disposables.add(it) }
    }

    /**
     * Second step : the Login result is provided as Intent data (i.e.: onCreate)
     * - Resolve it, then go to the third step
     */
    override fun onLoginResult(resultUri: Uri?) {
        Log.d(TAG, "onLoginResult: resultUri: $resultUri")
        showLoading()

        mLoginViewModel.onLoginResult(resultUri)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    onLoginSucceed()
                },
                { error ->
                    Log.e(TAG, "onLoginResult: error: $error")
                    showErrorMessage(error)
                },
            )
            .also { disposables.add(it) }
    }

    /**
     * Third step : post the finish login event, then go back to latest opened Activity
     */
    override fun onLoginSucceed() {
        Log.d(TAG, "onLoginSucceed")

        // The member is read only after the login result has been resolved, and the event is
        // posted before the Activity finishes.
        val event = KSEvent(
            KSEvent.Event.CORE_FINISH_LOGIN,
            mapOf("member" to KCMember.getMainAuthenticatedMember()),
        )
        (applicationContext as KSApplication).mKSEvents.onNext(event)

        goToBack()
    }

    /**
     * Second step Alternative : the Login result is provided as onNewIntent data
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        onLoginResult(intent?.data)
    }

    override fun openUrl(url: String) {
        Log.d(TAG, "openUrl: $url")

        // The same tint is used for the light and dark schemes, so the tab looks the same whatever
        // the system theme.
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
        throwable.printStackTrace()
        binding.ssoLoginFallbackView.showMessage(
            imageResId = R.drawable.wow_smiley_svg,
            titleResId = R.string.login_sso_error_title,
            descriptionResId = R.string.login_sso_error_message
        )
        // Cancel is the only action offered on the error screen, and it just finishes the
        // Activity.
        binding.ssoLoginFallbackView.showCancelButton {
            onCancelClicked()
        }
    }
}
