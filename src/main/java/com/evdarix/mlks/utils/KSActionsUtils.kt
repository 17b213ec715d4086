/*
 * Logs a member in and refreshes what depends on that login as one RxJava chain. loginMember
 * checks the credentials and connectivity, then emits a STARTED event, authenticates, stores the
 * member through saveConnectedMember, invalidates and reloads rights, refreshes invalidated
 * contents and emits SUCCEEDED. Each step starts only after the previous one completes. Any
 * failure skips the remaining steps, emits an error event and is passed on to the subscriber,
 * which logs it.
 */
package com.evdarix.mlks.utils

import com.evdarix.dependencyinjection.DIModule
import com.evdarix.dependencyinjection.repository.remoteV4.RemoteV4Repository
import com.evdarix.lib.mlkc.model.authentication.LoginMethod
import com.evdarix.lib.mlkc.operations.base.KCOperation
import com.evdarix.lib.mlkc.operations.base.KcOperationStatus
import com.evdarix.lib.mlkc.utilities.general.KCJSON
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.R
import com.evdarix.mlks.core.KSApplication
import com.evdarix.mlks.core.KSRootActivity
import com.evdarix.networking.v4.model.dto.member.AuthenticateMemberResponseV4
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.schedulers.Schedulers

object KSActionsUtilsKt {

    private val tag = KSActionsUtils::class.java.simpleName

    fun loginMember(rootActivity: KSRootActivity, login: String?, password: String?) {
        val authConfiguration = rootActivity.appConfiguration.authConfiguration

        // Login must be non-empty and password non-null. An empty password is accepted only when
        // the login method is not LOGIN_PASSWORD_V4, so an empty password with LOGIN_PASSWORD_V4
        // falls through to the failure popup.
        if (!login.isNullOrEmpty() && password != null && (password != "" || authConfiguration.loginMethod != LoginMethod.LOGIN_PASSWORD_V4)) {
            // Without a connection no event is emitted and the chain never starts.
            if (!Utils.isConnected(rootActivity)) {
                rootActivity.showMessage("Error", "No network connection")
                return
            }

            val module = (rootActivity.application as KSApplication).dependencies
            val rightsRepository = module.rightsRepository
            // After the STARTED event, downstream work, including the store updates and the rights
            // refresh, is observed on the io scheduler.
            module.let { DIModule ->
                RemoteV4Repository.emitEvent(
                    KCOperation.AUTHENTICATE_MEMBER,
                    KcOperationStatus.STARTED
                )
                    .observeOn(Schedulers.io())
                    .andThen(RemoteV4Repository.authenticateMember(DIModule.apiConfiguration, login, password, rootActivity.kcContext)
                        .flatMapCompletable { response ->
                            saveConnectedMember(module, login, password, rootActivity, response)
                        }
                        .doOnComplete {
                            // The last update time is touched only after the member has been
                            // saved.
                            module.memberStore.updateLastUpdateAtToNow()
                            Log.d(tag, "loginMember: member step: completed")
                        }
                    )
                    .andThen(
                        Completable.create { emitter ->
                            rightsRepository.invalidate(completion = { invalidateResult ->
                                invalidateResult.onFailure { error ->
                                    emitter.onError(error)
                                    // Returning here keeps refreshRights from running once
                                    // invalidation has failed, so the emitter signals only one
                                    // terminal event.
                                    return@invalidate
                                }

                                rightsRepository.refreshRights { reloadResult ->
                                    reloadResult.onFailure { error ->
                                        emitter.onError(error)
                                        return@refreshRights
                                    }
                                    // Completion is signalled only after both invalidation and
                                    // reload succeed.
                                    emitter.onComplete()
                                }
                            })
                        }.doOnComplete { Log.d(tag, "loginMember: rights step: completed") }

                    )
                    .doOnComplete {
                        // Runs after the rights step and before the SUCCEEDED event.
                        rootActivity.kcContext.refreshInvalidatedContents()
                        Log.d(tag, "loginMember: legacy step: completed'")
                    }
                    .andThen(
                        RemoteV4Repository.emitEvent(
                            KCOperation.AUTHENTICATE_MEMBER,
                            KcOperationStatus.SUCCEEDED
                        )
                    )
                    .onErrorResumeNext { error ->
                        RemoteV4Repository.emitError(KCOperation.AUTHENTICATE_MEMBER, error).andThen(Completable.error(error))
                    }
                    .subscribe(
                        { Log.d(tag, "loginMember: completed:") },
                        { throwable -> Log.e(tag, "loginMember: error:", throwable) }
                    )
            }
        } else {
            // Invalid credentials show a localized failure popup, unlike the hard-coded no-network
            // text.
            rootActivity.showMessage(rootActivity.getString(R.string.ks_core_popup_error_title), rootActivity.getString(R.string.ks_core_popup_fail_authentication_text))
        }
    }

    /**
     * Persists the authenticated member. The response must carry a mid, and its info is parsed
     * from JSON when present; otherwise null is passed.
     */
    private fun saveConnectedMember(
        module: DIModule,
        login: String?,
        password: String?,
        rootActivity: KSRootActivity,
        response: AuthenticateMemberResponseV4
    ): CompletableSource {
        val memberStore = module.memberStore

        return memberStore.saveConnectedMember(
            login,
            password,
            response.mid!!,
            response.info?.let { KCJSON.fromJSON(it) },
            rootActivity
        )
    }
}
