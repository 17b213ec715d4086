/*
 * Supplies the device-id update operation to the singleton component.
 */
package com.evdarix.dependencyinjection

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.operations.standard.KCUpdateDeviceIdFromGoogleAccountOperation
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Operations for injection; each injection gets a new operation.
 */
@Module
@InstallIn(SingletonComponent::class)
class OperationModule {

    /**
     * There is no scope annotation, yet each operation gets CommonModule's single KCContext, so
     * all operations share that context.
     */
    @Provides
    fun provideKCUpdateDeviceIdFromGoogleAccountOperation(context: KCContext): KCUpdateDeviceIdFromGoogleAccountOperation =
        KCUpdateDeviceIdFromGoogleAccountOperation(context)
}
