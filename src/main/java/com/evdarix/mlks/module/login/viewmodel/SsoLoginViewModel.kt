/*
 * Runs the SSO login: getLoginFormUrl builds the login page URL from a fresh state, and
 * onLoginResult turns the URI the page returns into stored credentials, a refreshed member and
 * refreshed rights. onLoginResult runs its steps in a fixed order: check the URI, exchange it for
 * credentials and save them, then clear, invalidate and refresh the member. If any of these fail,
 * the rollback deletes the saved credentials, clears the member and emits the first error again.
 * The rights step runs only when the member step succeeds, and its own failures never fail the
 * login.
 */
package com.evdarix.mlks.module.login.viewmodel

import android.net.Uri
import com.evdarix.lib.mlkc.dependencies.repository.member.IMemberRepository
import com.evdarix.lib.mlkc.dependencies.repository.rights.IRightsRepository
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.module.login.contract.SsoLoginContract
import com.evdarix.networking.v5.model.dao.auth.TokenCredentials
import com.evdarix.networking.v5.repository.ICredentialsRepository
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Single
import java.util.concurrent.CancellationException

class SsoLoginViewModel(
    val credentialsRepository: ICredentialsRepository,
    val memberRepository: IMemberRepository,
    val rightsRepository: IRightsRepository
) : SsoLoginContract.ViewModel {

  companion object {
    val TAG = SsoLoginViewModel::class.java.simpleName
    val URI_CANCEL_STRING = "evdarix://cancel"
  }

  override fun getLoginFormUrl(externalParameters: String?): Single<String> {
    // A new state is made on each call and passed into the login URL request.
    val newState = credentialsRepository.generateState()
    return credentialsRepository.getLoginUrl(newState)
        .map { loginUrl ->
          externalParameters?.let { externalParametersUnwrapped ->
            return@let "$loginUrl&$externalParametersUnwrapped"
          } ?: loginUrl
        }
  }

  override fun onLoginResult(resultUri: Uri?): Completable =
      Single.defer {
        resultUri?.toString()
            .let { uriString ->
              return@let when (uriString) {
                // The cancel URI becomes a CancellationException, which also triggers the rollback
                // and reaches the caller.
                URI_CANCEL_STRING -> Single.error(CancellationException())
                null -> Single.error(Error("Login failed: no uri"))
                else -> Single.just(resultUri)
              }
            }
      }.flatMapCompletable { result: Uri ->
        credentialsRepository.getCredentialsFromUri(result)
            .flatMapCompletable { credentials: TokenCredentials ->
              credentialsRepository.saveCredentialsForMember(credentials)
            }
      }.andThen(
          Completable.create { emitter: CompletableEmitter ->
            Log.d(TAG, "process: member step")
            // Each nested step starts only after the one before it succeeds, and the first failure
            // ends the emitter with that error.
            memberRepository.setAuthenticatedMember(null) { result ->
              result.onFailure { throwable ->
                emitter.onError(throwable)
              }
              result.onSuccess {
                memberRepository.invalidate { result ->
                  result.onFailure { throwable ->
                    emitter.onError(throwable)
                  }
                  result.onSuccess {
                    memberRepository.refreshMember { result ->
                      result.onFailure { throwable ->
                        emitter.onError(throwable)
                      }
                      result.onSuccess {
                        emitter.onComplete()
                      }
                    }
                  }
                }
              }
            }
          }
      ).onErrorResumeNext { error ->
        Log.d(TAG, "process: rollback because error occured")
        // The rollback deletes the credentials first and then clears the member; if either fails,
        // that error replaces the original one.
        credentialsRepository.deleteCredentialsForMember()
            .andThen(Completable.create { emitter: CompletableEmitter ->
              memberRepository.setAuthenticatedMember(null) { result ->
                result.onFailure { throwable ->
                  emitter.onError(throwable)
                }
                result.onSuccess {
                  emitter.onComplete()
                }
              }
            })
            .andThen(Completable.error(error))
      }.andThen(
          Completable.create {emitter: CompletableEmitter ->
            Log.d(TAG, "process: rights step")
            // Rights are refreshed whatever the outcome of the invalidation
            rightsRepository.invalidate {
              // onErrorComplete at the end means a failed rights refresh still lets the login
              // complete.
              rightsRepository.refreshRights { result ->
                result.onFailure { throwable ->
                  emitter.onError(throwable)
                }
                result.onSuccess {
                  emitter.onComplete()
                }
              }
            }
          }.onErrorComplete()
      )
}
