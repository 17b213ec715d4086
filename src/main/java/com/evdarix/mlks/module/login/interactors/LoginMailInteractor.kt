/*
 * Drives email or identifier login: it picks which form fields to show from the configured
 * LoginMethod and sends login either down the V4 path through KSActionsUtilsKt.loginMember or down
 * a V5 Rx chain. The V5 chain emits STARTED for AUTHENTICATE_MEMBER through RemoteV4Repository,
 * runs LoginUseCase.loginMemberV5 and then emits SUCCEEDED. Any failure goes to emitError and is
 * re-raised, so the subscriber logs it and shows an authentication-failure popup. On success, a
 * CORE_FINISH_LOGIN event carrying the authenticated member is pushed onto the root activity's
 * event subject.
 */
package com.evdarix.mlks.module.login.interactors

import android.annotation.SuppressLint

import com.evdarix.dependencyinjection.repository.remoteV4.RemoteV4Repository
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.model.authentication.IAuthConfiguration
import com.evdarix.lib.mlkc.model.authentication.LoginMethod
import com.evdarix.lib.mlkc.operations.base.KCOperation
import com.evdarix.lib.mlkc.operations.base.KcOperationStatus
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.mlks.core.events.KSEvent
import com.evdarix.mlks.module.login.models.LoginMailItemModel
import com.evdarix.mlks.module.login.usecase.LoginUseCase
import com.evdarix.mlks.utils.KSActionsUtilsKt

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import retrofit2.HttpException

class LoginMailInteractor(val rootActivity: KSRootActivity,
                          private val authConfiguration: IAuthConfiguration,
                          private val loginUseCase: LoginUseCase) {
    val TAG = LoginMailInteractor::class.java.simpleName

    /**
     * True for both password methods, V4 and V5; any other method, such as OAUTH2_V5, hides the
     * password field.
     */
    fun isPasswordEnabled() = authConfiguration.getLoginMethod() == LoginMethod.LOGIN_PASSWORD_V4
            || authConfiguration.getLoginMethod() == LoginMethod.LOGIN_PASSWORD_V5

    fun isResetPasswordEnabled() = authConfiguration.getForgotPasswordUrl() != null

    /**
     * With OAUTH2_V5 both the description and the identifier field are hidden; every other method
     * shows them.
     */
    fun getLoginItem(): LoginMailItemModel {
        return LoginMailItemModel(
                isDescriptionEnabled = authConfiguration.getLoginMethod() != LoginMethod.OAUTH2_V5,
                isIdentifierEnabled = authConfiguration.getLoginMethod() != LoginMethod.OAUTH2_V5,
                isPasswordEnabled = isPasswordEnabled(),
                isResetPasswordEnabled = isResetPasswordEnabled()
        )
    }

    fun getResetPasswordUrl(): String {
        return authConfiguration.getForgotPasswordUrl().orEmpty()
    }

    fun loginWithPasswordV4(identifier: String, password: String) {
        KSActionsUtilsKt.loginMember(rootActivity, identifier, password)
    }

    @SuppressLint("CheckResult")
    fun loginWithPasswordV5(login: String, password: String) {
        // Blank input never reaches the network, and the authentication-failure popup is shown at
        // once.
        if (login.isNotBlank() && password.isNotBlank()) {
            RemoteV4Repository.emitEvent(KCOperation.AUTHENTICATE_MEMBER, KcOperationStatus.STARTED)
                    .andThen(loginUseCase.loginMemberV5(login, password))
                    .andThen(RemoteV4Repository.emitEvent(KCOperation.AUTHENTICATE_MEMBER, KcOperationStatus.SUCCEEDED))
                    .onErrorResumeNext { failWithRepositoryError(it) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Runs on the main thread because of observeOn, so the event is emitted
                        // there.
                        onLoginCompleted()
                    }, { logLoginFailure(it) })
        } else {
            rootActivity.showMessage(rootActivity.getString(R.string.ks_core_popup_error_title),
                    rootActivity.getString(R.string.ks_core_popup_fail_authentication_text))
        }
    }

    fun loginWithSubscriberNumberV4(identifier: String) {
        // Subscriber-number login reuses the V4 member login with an empty password.
        KSActionsUtilsKt.loginMember(rootActivity, identifier, "")
    }

    fun getLoginMethod() = authConfiguration.getLoginMethod()

    private fun onLoginCompleted() {
        // As after the SSO login, the trackers take the member from this event.
        rootActivity.kSEvents.onNext(KSEvent(KSEvent.Event.CORE_FINISH_LOGIN, mapOf("member" to KCMember.getMainAuthenticatedMember())))
    }

    /**
     * Passes the error to RemoteV4Repository.emitError first, then re-emits the same throwable, so
     * the chain still ends in error and reaches logLoginFailure.
     */
    private fun failWithRepositoryError(it: Throwable): Completable {
        return RemoteV4Repository.emitError(KCOperation.AUTHENTICATE_MEMBER, it)
                .andThen(Completable.error(it))
    }

    private fun logLoginFailure(e: Throwable) {
        // HTTP failures log their status code, message and response, while other errors log only
        // their message; both paths end with the same popup.
        if (e is HttpException) {
            Log.e("Login failed with HttpException", "code :: ${e.code()}" +
                    "  || message :: ${e.message()}" +
                    " || response :: ${e.response()}")
        } else {
            Log.e("Login failed with Exception", "message :: ${e.message}")
        }
        rootActivity.showMessage(R.string.ks_core_popup_error_title,
                R.string.ks_core_popup_fail_authentication_text)
    }
}
