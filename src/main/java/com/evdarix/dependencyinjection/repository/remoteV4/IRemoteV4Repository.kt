package com.evdarix.dependencyinjection.repository.remoteV4

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.networking.v4.configuration.IApiV4Configuration
import com.evdarix.networking.v4.model.dto.member.AuthenticateMemberResponseV4
import com.evdarix.networking.v4.model.dto.rights.RightsV4Response
import com.evdarix.networking.v4.model.dto.title.TitleV4Response
import io.reactivex.Single

/**
 * The API v4 calls of the member and its rights.
 */
interface IRemoteV4Repository {
    fun authenticateMember(
        apiConfiguration: IApiV4Configuration,
        login: String,
        password: String?,
        kcContext: KCContext
    ): Single<AuthenticateMemberResponseV4>

    /** The titles, versions and issues the device's and the member's rights cover. */
    fun getCompiledRights(apiConfiguration: IApiV4Configuration, kcContext: KCContext): Single<List<TitleV4Response>>

    /** The raw rights of the device and the member. */
    fun getUserRights(apiConfiguration: IApiV4Configuration, kcContext: KCContext): Single<List<RightsV4Response>>
}
