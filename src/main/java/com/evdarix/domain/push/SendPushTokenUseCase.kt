/*
 * Registers this device's push token with the v4 API by building a "register" request from the API
 * configuration, device settings and app package name, then sending it through APIV4RestClient.
 * Any thrown error is logged and turned into an error response, so callers get a NetworkResponseV4
 * instead of an exception.
 */
package com.evdarix.domain.push

import android.util.Log

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.networking.IApiConfiguration
import com.evdarix.networking.v4.createAuthParam
import com.evdarix.networking.v4.api.client.APIV4RestClient
import com.evdarix.networking.v4.model.dto.base.NetworkResponseV4
import com.evdarix.networking.v4.model.dto.base.RequestParamsV4
import com.evdarix.networking.v4.model.dto.push.PushParams
import com.evdarix.networking.v4.model.dto.push.PushRequestParams

import java.util.UUID

class SendPushTokenUseCase {

    companion object {
        private val TAG = SendPushTokenUseCase::class.java.simpleName
    }

    suspend fun sendToken(sandbox: Boolean, token: String, apiConfiguration: IApiConfiguration, kcContext: KCContext) : NetworkResponseV4<String> {
        // A missing kiosk point-of-sale mid or device id becomes an empty string, so the request
        // is still built and sent.
        val kioskPointOfSaleMid = apiConfiguration.getKioskPointOfSaleMid() ?: ""
        val authParam = createAuthParam(apiConfiguration)
        val deviceId = kcContext.settings.getDeviceId(kcContext) ?: ""
        val appUid = kcContext.androidContext.packageName
        val pushParams = PushParams(sandbox, appUid, token)
        val pushRequestParams = PushRequestParams(deviceId, authParam, kioskPointOfSaleMid = kioskPointOfSaleMid, params = pushParams)
        // The same random id goes into the request and into any error response, so a failure can
        // be matched to its request.
        val requestUid = UUID.randomUUID().toString()
        val requestParam = RequestParamsV4(method = "register", id = requestUid, params = pushRequestParams)
        return try { APIV4RestClient.sendPushToken(requestParam) } catch (error: Throwable) { Log.e(TAG, error.message ?: error.toString(), error); NetworkResponseV4.fromError(requestId = requestUid, error = error) }
    }

}
