package com.evdarix.mlks.module.offers.usecase

import com.evdarix.mlks.module.offers.model.OfferDetails
import kotlinx.coroutines.flow.Flow

/** The Play offers of the app's terms, again whenever terms, products or purchases change. */
interface FetchTermsUseCase {
    operator fun invoke(): Flow<Result<List<OfferDetails>>>
}
