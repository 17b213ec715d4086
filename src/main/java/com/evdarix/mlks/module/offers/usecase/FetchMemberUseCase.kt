package com.evdarix.mlks.module.offers.usecase

import com.evdarix.lib.mlkc.model.KCMember
import kotlinx.coroutines.flow.Flow

/** The connected member (null when none), again on every change. */
interface FetchMemberUseCase {
    operator fun invoke(): Flow<Result<KCMember?>>
}
