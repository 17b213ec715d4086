package com.evdarix.domain.catalog

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.networking.IApiConfiguration
import com.evdarix.networking.v4.api.client.APIV4RestClient
import com.evdarix.networking.v4.createAuthParam
import com.evdarix.networking.v4.model.dto.base.NetworkResponseV4
import com.evdarix.networking.v4.model.dto.base.RequestParamsV4
import com.evdarix.networking.v4.model.dto.rights.CompiledRightsV4Params
import com.evdarix.networking.v4.model.dto.title.TitleV4Response
import java.util.UUID

class FetchRemoteCatalogUseCase {

    companion object {
        private val TAG = FetchRemoteCatalogUseCase::class.java.simpleName
    }

    /**
     * The kiosk's catalogue: titles, versions and issues, each issue telling whether the device
     * has a right on it (the member's rights come from the rights repositories). Never throws: a
     * failure comes back as an error response.
     */
    suspend fun getCatalog(apiConfiguration: IApiConfiguration, kcContext: KCContext): NetworkResponseV4<List<TitleV4Response>> {
        val requestUid = UUID.randomUUID().toString()
        return try {
            val params = CompiledRightsV4Params(
                auth = createAuthParam(apiConfiguration),
                kioskPointOfSaleMid = apiConfiguration.getKioskPointOfSaleMid(),
                kiosk = kcContext.settings.getDeviceId(kcContext),
                members = listOf()
            )
            APIV4RestClient.getCatalog(RequestParamsV4(id = requestUid, params = params))
        } catch (error: Throwable) {
            Log.e(TAG, message = error.message ?: error.toString(), error = error)
            NetworkResponseV4.fromError(requestId = requestUid, error = error)
        }
    }
}
