/*
 * Binds each offers use case interface to its implementation in the view model component, so the
 * offers view model asks only for the interfaces.
 */
package com.evdarix.mlks.module.offers.usecase

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ViewModelComponent

/** The offers use cases, for the offers view model. */
@Module
@InstallIn(ViewModelComponent::class)
abstract class UseCaseModule {
    @Binds
    abstract fun bindFetchMemberUseCase(impl: FetchMemberUseCaseImpl): FetchMemberUseCase

    @Binds
    abstract fun bindFetchTermsUseCase(impl: FetchTermsUseCaseImpl): FetchTermsUseCase

    @Binds
    abstract fun bindSubscribeUseCase(impl: SubscribeUseCaseImpl): SubscribeUseCase
}
