/*
 * Builds request objects for the v4 API, sends them through APIV4RestClient and turns each reply
 * into a typed Single. The auth part of every request comes from the API configuration. Rights
 * requests also carry the main authenticated member, if there is one. unwrapResponse runs inside
 * map, so an error in the reply or a missing result reaches subscribers as onError. The object
 * also holds a shared list of listeners. Operation status events are passed to them on the main
 * thread, either directly or wrapped in a Completable.
 */
package com.evdarix.dependencyinjection.repository.remoteV4

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.operations.base.KCOperation
import com.evdarix.lib.mlkc.operations.base.KcOperationStatus
import com.evdarix.networking.v4.api.client.APIV4RestClient
import com.evdarix.networking.v4.configuration.IApiV4Configuration
import com.evdarix.networking.v4.model.dto.auth.AuthV4Params
import com.evdarix.networking.v4.model.dto.auth.AuthenticateMemberV4Params
import com.evdarix.networking.v4.model.dto.base.NetworkResponseV4
import com.evdarix.networking.v4.model.dto.base.RequestParamsV4
import com.evdarix.networking.v4.model.dto.member.AuthenticateMemberResponseV4
import com.evdarix.networking.v4.model.dto.member.MemberSyncV4Params
import com.evdarix.networking.v4.model.dto.member.MemberV4Params
import com.evdarix.networking.v4.model.dto.rights.CompiledRightsV4Params
import com.evdarix.networking.v4.model.dto.rights.RightsV4Params
import com.evdarix.networking.v4.model.dto.rights.RightsV4Response
import com.evdarix.networking.v4.model.dto.title.TitleV4Response
import io.reactivex.Completable
import io.reactivex.Single
import java.util.ArrayList
import java.util.UUID

object RemoteV4Repository : IRemoteV4Repository,
                            IEventsRepository {

    /**
     * Nothing in this object adds or removes listeners. The list is only read, inside a runnable
     * posted to the main thread.
     */
    val listeners = ArrayList<APIRequestListener>()

    /**
     * A null memberDatabaseMid is sent as an empty string. The login and password go in the member
     * part, and the request names the method "authenticate".
     */
    override fun authenticateMember(
        apiConfiguration: IApiV4Configuration,
        login: String,
        password: String?,
        kcContext: KCContext
    ): Single<AuthenticateMemberResponseV4> {
        val params = AuthenticateMemberV4Params(
            auth = buildAuthParams(apiConfiguration),
            kioskPointOfSaleMid = apiConfiguration.kioskPointOfSaleMid,
            memberDatabaseMid = apiConfiguration.memberDatabaseMid ?: "",
            member = MemberSyncV4Params(params = MemberSyncV4Params.Params(login, password))
        )
        return APIV4RestClient.authenticateMember(
            request = RequestParamsV4(
                method = "authenticate",
                id = generateRequestId(),
                params = params
            )
        ).map { unwrapResponse(it) as AuthenticateMemberResponseV4 }
    }

    /**
     * With no main authenticated member, the members list is empty and is still sent. The List
     * cast is unchecked at runtime: element types are not verified, so a wrong element type shows
     * up only later, when an element is used.
     */
    override fun getCompiledRights(
        apiConfiguration: IApiV4Configuration,
        kcContext: KCContext
    ): Single<List<TitleV4Response>> {
        val settings = kcContext.settings
        val authenticatedMember = KCMember.getMainAuthenticatedMember()
        val params = CompiledRightsV4Params(
            auth = buildAuthParams(apiConfiguration),
            kioskPointOfSaleMid = apiConfiguration.kioskPointOfSaleMid,
            kiosk = settings.getDeviceId(kcContext),
            members = buildMemberParams(
                authenticatedMember,
                kcContext.androidContext
            )
        )
        return APIV4RestClient.getCompiledRights(
            request = RequestParamsV4(
                id = generateRequestId(),
                params = params
            )
        ).map { unwrapResponse(it) as List<TitleV4Response> }
    }

    /**
     * Has the same structure as getCompiledRights, but builds RightsV4Params and calls getRights,
     * so the reply is cast to a list of RightsV4Response.
     */
    override fun getUserRights(
        apiConfiguration: IApiV4Configuration,
        kcContext: KCContext
    ): Single<List<RightsV4Response>> {
        val settings = kcContext.settings
        val authenticatedMember = KCMember.getMainAuthenticatedMember()
        val params = RightsV4Params(
            auth = buildAuthParams(apiConfiguration),
            kioskPointOfSaleMid = apiConfiguration.kioskPointOfSaleMid,
            kiosk = settings.getDeviceId(kcContext),
            members = buildMemberParams(
                authenticatedMember,
                kcContext.androidContext
            )
        )
        return APIV4RestClient.getRights(
            request = RequestParamsV4(
                id = generateRequestId(),
                params = params
            )
        ).map { unwrapResponse(it) as List<RightsV4Response> }
    }

    //region Private Methods
    private fun buildAuthParams(apiConfiguration: IApiV4Configuration): AuthV4Params {
        // The username field takes the configuration's kioskBasicAuth value.
        return AuthV4Params(
            username = apiConfiguration.kioskBasicAuth,
            kioskBusinessMid = apiConfiguration.kioskBusinessMid
        )
    }

    /**
     * Returns a one-element list for a present member, with its mid, its login and the password
     * decrypted with the given Android context. Returns an empty list for null.
     */
    private fun buildMemberParams(
        authenticatedMember: KCMember?,
        context: Context
    ): ArrayList<MemberV4Params> {
        val members = ArrayList<MemberV4Params>()
        authenticatedMember?.run {
            return arrayListOf(
                MemberV4Params(
                    mid = mid,
                    params = MemberSyncV4Params(params = MemberSyncV4Params.Params(
                        username = login,
                        password = decryptPassword(context)
                    ))
                )
            )
        }
        return members
    }
    //endregion

    //region Generic Part
    private fun unwrapResponse(response: NetworkResponseV4<*>): Any? {
        // An error in the reply takes priority and is thrown even if a result is present. A
        // missing result, or a result whose value is null, throws "no result found". Otherwise the
        // raw value is returned for the caller to cast.
        if (response.error != null) {
            throw response.error!!
        }
        if (response.result?.value == null) {
            throw Throwable("no result found")
        }
        return response.result!!.value
    }

    private fun generateRequestId(): String {
        // A new random UUID is made for each call, so no two requests share an id.
        return UUID.randomUUID().toString()
    }

    fun notifyListeners(
        operation: KCOperation,
        status: KcOperationStatus,
        networkResponse: NetworkResponseV4<*>? = null,
        throwable: Throwable? = null,
    ) {
        // Posting to the main looper means listeners always run on the main thread, whatever
        // thread calls this. The method returns before any listener has run.
        Handler(Looper.getMainLooper()).post {
            listeners.forEach {
                it.onRequestChangeListener(operation, status, networkResponse, throwable)
            }
        }
    }
    //endregion

    //region Events Repository
    override fun emitEvent(
        operation: KCOperation,
        status: KcOperationStatus
    ): Completable {
        // The status is passed on with no network response and no throwable.
        return notifyListenersCompletable(operation, status)
    }

    override fun emitError(
        operation: KCOperation,
        throwable: Throwable
    ): Completable {
        // Always reports the status as FAILED, with the throwable attached.
        return notifyListenersCompletable(
            operation,
            KcOperationStatus.FAILED,
            throwable = throwable
        )
    }

    fun notifyListenersCompletable(
        operation: KCOperation,
        status: KcOperationStatus,
        networkResponse: NetworkResponseV4<*>? = null,
        throwable: Throwable? = null,
    ): Completable {
        // Nothing is posted until the Completable is subscribed, and each subscription posts
        // again. It completes once the post is queued, not after the listeners finish.
        return Completable.create { emitter ->
            notifyListeners(operation, status, networkResponse, throwable);
            emitter.onComplete();
        };
    }
    //endregion

    interface APIRequestListener {
        /**
         * The default values let the event paths call this without a network response or a
         * throwable.
         */
        fun onRequestChangeListener(
            operation: KCOperation,
            operationStatus: KcOperationStatus,
            networkResponse: NetworkResponseV4<*>? = null,
            throwable: Throwable? = null
        )
    }
}
