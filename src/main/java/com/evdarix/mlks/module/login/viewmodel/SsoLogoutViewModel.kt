/*
 * Handles SSO logout: it supplies the logout page URL, tries to recover an expired session by
 * refreshing the token, and finishes the logout after the logout page returns. Both Completable
 * paths end in loginRepository.logout when the server cannot be used, so the local session is
 * still cleared. A cancelled logout keeps everything as it is and reports a CancellationException.
 */
package com.evdarix.mlks.module.login.viewmodel

import com.evdarix.lib.mlkc.dependencies.repository.ILoginRepository
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.module.login.contract.SsoLogoutContract
import com.evdarix.networking.v5.repository.ICredentialsRepository
import io.reactivex.Completable
import io.reactivex.Single
import java.util.concurrent.CancellationException
import retrofit2.HttpException

class SsoLogoutViewModel(
    val credentialsRepository: ICredentialsRepository,
    val loginRepository: ILoginRepository
) : SsoLogoutContract.ViewModel {

  companion object {
    val TAG = SsoLogoutViewModel::class.java.simpleName
  }

  override fun getLogoutFormUrl(): Single<String> =
      credentialsRepository.getLogoutUrl()


  override fun logoutOnSessionExpired(throwable: Throwable): Completable {
    Log.d(TAG, "isSessionExpired: error: 401 - try to refresh token")
    // The token value is dropped, so a successful refresh completes. A 400 from the refresh means
    // the token cannot be renewed, so the local logout runs. Other errors, such as a 500 or a
    // network failure, are passed on unchanged.
    return credentialsRepository.refreshMemberToken()
        .ignoreElement()
        .onErrorResumeNext { tokenThrowable: Throwable ->
          return@onErrorResumeNext if (tokenThrowable is HttpException && tokenThrowable.code() == 400) {
            // This logs the original session error, not tokenThrowable.
            Log.d(TAG, "isSessionExpired: refreshMember: error: 400 - $throwable")
            loginRepository.logout()
          } else {
            Completable.error(tokenThrowable)
          }
        }
  }

  override fun onLogoutResult(hasSucceed: Boolean): Completable =
      Single.just(hasSucceed)
          .flatMapCompletable { isLogoutCompleted ->
            return@flatMapCompletable if (isLogoutCompleted) {
              Log.d(TAG, "onLogoutResult: logoutFromApi")
              // Failures of the API logout are logged and then ignored, so local logout still runs
              // whenever hasSucceed is true.
              credentialsRepository.logoutFromApi()
                  .doOnError { e -> Log.e(TAG, "logout: logoutFromApi: error: $e") }
                  .onErrorComplete()
                  .doOnComplete { Log.d(TAG, "logout: delete stored value") }
                  .andThen(loginRepository.logout())
            } else {
              Log.d(TAG, "onLogoutResult: logout has been cancelled")
              // When hasSucceed is false, no credentials are touched and the caller gets a
              // CancellationException.
              Completable.error(CancellationException())
            }
          }
}
