/*
 * Moves a member signed in under the older password login over to the V5 login, and runs only when
 * the configured method is V5. It reads the authenticated main member from Realm, decrypts the
 * stored password and runs LoginUseCase with it on the IO scheduler. While that runs, the refresh
 * repository's migrationIsRunning flag stays raised.
 */
package com.evdarix.mlks.module.login.usecase

import android.annotation.SuppressLint
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.model.authentication.IAuthConfiguration
import com.evdarix.lib.mlkc.model.authentication.LoginMethod
import com.evdarix.lib.mlkc.utilities.Utils
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.mlks.core.KSApplication
import io.reactivex.schedulers.Schedulers

class MigrateLoginPasswordV4toV5UseCase(
        private val application: KSApplication,
        private val authConfiguration: IAuthConfiguration
) {


    /**
     * The subscription is not kept, so the call returns at once and the login cannot be cancelled
     * from here.
     */
    @SuppressLint("CheckResult")
    fun migrateIfNeeded() {
        if(authConfiguration.loginMethod == LoginMethod.LOGIN_PASSWORD_V5) {
            val realm = Utils.getRealmInstance()
            // copyFromRealm detaches the member, so it stays readable after the Realm is closed on
            // the next line.
            val mainMember = realm.where(KCMember::class.java).equalTo("isMainMember", true).equalTo("isAuthenticated", true).findFirst()?.let { realm.copyFromRealm(it) }
            realm.close()
            // Nothing happens when no such member exists or when the password cannot be decrypted.
            mainMember?.let { member ->
                member.decryptPassword(application)?.let { password ->
                    application.dependencies.refreshRepository.migrationIsRunning = true
                    LoginUseCase(
                            application.dependencies.credentialsRepository,
                            application.dependencies.memberRepository,
                            application.dependencies.rightsRepository
                    ).loginMemberV5(member.login, password)
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .subscribe(
                        {
                            // The flag is cleared on success and on error alike.
                            application.dependencies.refreshRepository.migrationIsRunning = false
                            Log.d("MigrateLoginPasswordV4toV5UseCase", "finished With Success")
                        },
                        {
                            application.dependencies.refreshRepository.migrationIsRunning = false
                            Log.e("MigrateLoginPasswordV4toV5UseCase", "finished With Error :: ${it.message}")
                        }
                    )
                }
            }
        }
    }
}
