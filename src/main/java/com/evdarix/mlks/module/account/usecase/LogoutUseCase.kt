/*
 * Logs a member out of the API, then clears the locally stored login even when the API call fails.
 */
package com.evdarix.mlks.module.account.usecase

import com.evdarix.lib.mlkc.dependencies.repository.ILoginRepository
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.module.login.viewmodel.SsoLogoutViewModel
import com.evdarix.networking.v5.repository.ICredentialsRepository
import io.reactivex.Completable

class LogoutUseCase(
        private val credentialsRepository: ICredentialsRepository,
        private val loginRepository: ILoginRepository
) {

    /**
     * onErrorComplete turns an API failure into completion after logging it, so
     * loginRepository.logout() still runs, and errors from that logout are not swallowed.
     */
    fun logoutMemberV5(): Completable =
            credentialsRepository.logoutFromApi()
                    .doOnError { e -> Log.e(SsoLogoutViewModel.TAG, "logout: logoutFromApi: error: $e") }
                    .onErrorComplete()
                    .doOnComplete { Log.d(SsoLogoutViewModel.TAG, "logout: delete stored value") }
                    .andThen(loginRepository.logout())

}
