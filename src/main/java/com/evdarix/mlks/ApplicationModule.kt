package com.evdarix.mlks

import android.content.Context
import com.evdarix.lib.mlkc.dependencies.stores.member.IMemberStore
import com.evdarix.mlks.config.KSConfiguration
import com.evdarix.mlks.core.KSApplication
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

/**
 * What the kiosk's injected classes take from the application: the KSApplication itself, its
 * member store, the plain application Context and the licence key of the billing client.
 */
@Module
@InstallIn(SingletonComponent::class)
object ApplicationModule {

    @Provides
    fun provideApplication(@ApplicationContext context: Context): KSApplication = context as KSApplication

    @Provides
    fun provideContext(@ApplicationContext context: Context): Context = context

    @Provides
    fun provideMemberStore(application: KSApplication): IMemberStore = application.dependencies.memberStore

    @Provides
    fun provideLicensePublicKey(configuration: KSConfiguration): String = configuration.licensePublicKey()
}
