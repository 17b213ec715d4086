/*
 * Signs a member in against the V5 credentials API, treating an HTTP 302 error from the login call
 * as the path that carries the result. The redirect URI is turned into credentials and saved. The
 * member repository is then reset, invalidated and refreshed in that order, and a failure in any
 * of those steps deletes the saved credentials and fails the login. Rights are refreshed last, and
 * a failure there is ignored.
 */
package com.evdarix.mlks.module.login.usecase

import android.net.Uri
import com.evdarix.lib.mlkc.dependencies.repository.member.IMemberRepository
import com.evdarix.lib.mlkc.dependencies.repository.rights.IRightsRepository
import com.evdarix.networking.v5.repository.ICredentialsRepository
import io.reactivex.Completable
import io.reactivex.CompletableSource
import retrofit2.HttpException

class LoginUseCase(
        private val credentialsRepository: ICredentialsRepository,
        private val memberRepository: IMemberRepository,
        private val rightsRepository: IRightsRepository,
) {

    fun loginMemberV5(login: String, password: String): Completable {
        // Each request sends a fresh value from generateState. If the call completes without
        // error, none of the redirect handling runs.
        return credentialsRepository.loginMemberV5(login, password, credentialsRepository.generateState())
                .onErrorResumeNext { resolveRedirect(it) }
    }

    // A 302 answer carries the credentials in the URI of its location header
    private fun resolveRedirect(throwable: Throwable): CompletableSource {
        // Any other error, or a 302 with no location header, is rethrown, so the Completable fails
        // with it.
        if (throwable is HttpException && throwable.code() == 302) {
            val redirectURI = throwable.response()?.headers()?.get("location")
            if (redirectURI != null) {
                return handleRedirectUri(Uri.parse(redirectURI))
            }
        }

        throw throwable
    }

    private fun handleRedirectUri(result: Uri): Completable = credentialsRepository
            .getCredentialsFromUri(result)
            .flatMapCompletable { credentialsRepository.saveCredentialsForMember(it) }
            .andThen (
                    Completable.create { emitter ->
                        memberRepository.setAuthenticatedMember(null) { result ->
                            result.map {
                                // Each nested step starts the next only on success. The first
                                // failure goes to the emitter, which ends the chain and leads to
                                // the rollback.
                                memberRepository.invalidate { result ->
                                    result.map {
                                        memberRepository.refreshMember { result ->
                                            result.map {
                                                emitter.onComplete()
                                            }.onFailure { emitter.onError(it) }
                                        }
                                    }.onFailure { emitter.onError(it) }
                                }
                            }.onFailure { emitter.onError(it) }

                        }
                    }
            )
            .onErrorResumeNext { rollbackLogin(it) }
            .andThen (
                    Completable.create { emitter ->
                        rightsRepository.invalidate {
                            // This stage comes after the rollback point, so a rights failure never
                            // undoes the login, and onErrorComplete lets the whole login complete
                            // anyway.
                            result -> result.map {
                                rightsRepository.refreshRights { result -> result.map {
                                    emitter.onComplete()
                                }.onFailure { emitter.onError(it)} }
                            }.onFailure { emitter.onError(it) }
                        }
                    }.onErrorComplete()
            )


    // Removes the saved credentials and the authenticated member, then fails with the original error
    private fun rollbackLogin(error: Throwable) = credentialsRepository
            .deleteCredentialsForMember()
            .andThen(
                Completable.create { emitter ->
                    memberRepository.setAuthenticatedMember(null) {
                        // If deleting the credentials or resetting the member fails, that error
                        // reaches the subscriber instead of the original one.
                        result -> result.map { emitter.onComplete() }.onFailure { e -> emitter.onError(e) }
                    }
                }

            )
            .andThen(Completable.error(error))

}
