/*
 * Uploads a batch of stats tags as an "add_hits" request, combining each tag's time and tag fields
 * with device model, OS version and app details read from Build and the package manager. A member
 * id is attached only when analytics is enabled. Any thrown error is logged and returned as an
 * error response carrying the request id.
 */
package com.evdarix.domain.stats

import android.os.Build

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.dependencies.repository.stats.StatsTags
import com.evdarix.lib.mlkc.model.KCMember
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.networking.IApiConfiguration
import com.evdarix.networking.v4.createAuthParam
import com.evdarix.networking.v4.api.client.APIV4RestClient
import com.evdarix.networking.v4.model.dto.base.NetworkResponseV4
import com.evdarix.networking.v4.model.dto.base.RequestParamsV4
import com.evdarix.networking.v4.model.dto.stats.StatsRequestParams

import java.util.UUID

class SendStatsUseCase {

    companion object {
        private val TAG = SendStatsUseCase::class.java.simpleName
    }

    /**
     * The unchecked cast holds because filtering leaves only non-null values.
     */
    @Suppress("UNCHECKED_CAST")
    private fun Map<String, Any?>.filterNullValues() : Map<String, Any> {
        return this.filterValues { it != null } as Map<String, Any>
    }

    suspend fun sendStats(statsTagsList: List<StatsTags<*, *, *, *>>, analyticsEnabled: Boolean, apiConfiguration: IApiConfiguration, kcContext: KCContext) : NetworkResponseV4<List<Boolean>> {
        val androidContext = kcContext.androidContext
        val packageName = androidContext.packageName
        // If package info cannot be read, the app name and version both fall back to empty
        // strings.
        val packageInfo = try { androidContext.packageManager.getPackageInfo(packageName, 0) } catch (e: Exception) { null }
        // When analytics is disabled, no member is looked up, so memberMid is sent as null.
        val authenticatedMember = if(analyticsEnabled) KCMember.getMainAuthenticatedMember() else null
        // Each tag becomes a map keyed "time" and "tag1" to "tag4", with null entries dropped; a
        // tag with only time and tag1 set yields a two-entry map.
        val tagList = statsTagsList.map { mapOf("time" to it.time, "tag1" to it.tag1, "tag2" to it.tag2, "tag3" to it.tag3, "tag4" to it.tag4).filterNullValues() }
        val kioskPointOfSaleMid = apiConfiguration.getKioskPointOfSaleMid() ?: ""
        val authParam = createAuthParam(apiConfiguration)
        val deviceId = kcContext.settings.getDeviceId(kcContext) ?: ""
        val phoneModel = Build.MODEL
        val osVersion = "Android ${Build.VERSION.RELEASE}"
        // The app name is resolved from the label resource id in applicationInfo.
        val appName = packageInfo?.applicationInfo?.let { androidContext.getString(it.labelRes) } ?: ""
        val appVersion = packageInfo?.versionName ?: ""
        val memberMid = authenticatedMember?.mid
        val statsRequestParams = StatsRequestParams(kioskPointOfSaleMid, authParam, deviceId, phoneModel, osVersion, packageName, appName, appVersion, memberMid, tagList)
        val requestUid = UUID.randomUUID().toString()
        val requestParam = RequestParamsV4(method = "add_hits", id = requestUid, params = statsRequestParams)
        // Any Throwable from sending is caught, logged and turned into an error response with the
        // same request id.
        return try { APIV4RestClient.sendStats(requestParam) } catch (error: Throwable) { Log.e(TAG, message = error.message ?: error.toString(), error = error); NetworkResponseV4.fromError(requestId = requestUid, error = error) }
    }

}
