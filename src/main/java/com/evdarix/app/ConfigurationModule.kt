package com.evdarix.app

import com.evdarix.mlks.config.KSConfiguration
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

/**
 * The app's configuration, one for the process; its context is set by KSApplication.onCreate.
 */
@Module
object ConfigurationModule {
    @Provides
    @Singleton
    fun provideConfiguration(): KSConfiguration = AppConfiguration()
}
