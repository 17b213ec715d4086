/*
 * Provides singleton-scoped core objects: a KCContext over the application context, a KC built on
 * that context, and a Realm.
 */
package com.evdarix.dependencyinjection

import android.content.Context
import com.evdarix.lib.mlkc.KC
import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.utilities.Utils
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import io.realm.Realm
import javax.inject.Singleton

/**
 * The core library for injection: one KCContext and one KC for the application.
 */
@Module
@InstallIn(SingletonComponent::class)
object CommonModule {

    @Provides
    @Singleton
    fun provideKCContext(@ApplicationContext context: Context): KCContext = KCContext(context)

    /**
     * Receives the singleton KCContext, so KC and every KCContext injection share one instance.
     */
    @Provides
    @Singleton
    fun provideKC(context: KCContext): KC = KC(context)

    /**
     * Opened on the first request, then reused for the component's life.
     */
    @Provides
    @Singleton
    fun provideRealm(): Realm = Utils.getRealmInstance()
}
