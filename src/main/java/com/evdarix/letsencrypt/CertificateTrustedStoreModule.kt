/*
 * Builds the app-wide certificate objects for Hilt's singleton component: one provider wrapping
 * fourteen certificate instances, each given the application context, and a trusted store built
 * from that provider. Hilt must create the provider first because the store method takes it as a
 * parameter, so both share one provider instance.
 */
package com.evdarix.letsencrypt

import android.content.Context
import android.os.Build
import com.evdarix.letsencrypt.rootstore.IsrgRootX1
import com.evdarix.letsencrypt.rootstore.IsrgRootX2
import com.evdarix.letsencrypt.rootstore.LetsEncryptE1
import com.evdarix.letsencrypt.rootstore.LetsEncryptE5
import com.evdarix.letsencrypt.rootstore.LetsEncryptE6
import com.evdarix.letsencrypt.rootstore.LetsEncryptE7
import com.evdarix.letsencrypt.rootstore.LetsEncryptE8
import com.evdarix.letsencrypt.rootstore.LetsEncryptE9
import com.evdarix.letsencrypt.rootstore.LetsEncryptR10
import com.evdarix.letsencrypt.rootstore.LetsEncryptR11
import com.evdarix.letsencrypt.rootstore.LetsEncryptR12
import com.evdarix.letsencrypt.rootstore.LetsEncryptR13
import com.evdarix.letsencrypt.rootstore.LetsEncryptR14
import com.evdarix.letsencrypt.rootstore.LetsEncryptR3
import com.evdarix.letsencrypt.rootstore.TrustedCertificateStore
import com.evdarix.letsencrypt.rootstore.TrustedCertificateStoreImpl
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
class CertificateTrustedStoreModule {

    @Provides
    @Singleton
    fun letsEncryptCertificateProvider(
        @ApplicationContext context: Context
    ): LetsEncryptCertificateProvider {
        // setOf keeps insertion order, so the provider lists and searches these certificates in
        // the order written here. Every entry gets the application context, which later opens its
        // raw resource.
        val certificates = setOf<LetsEncryptCertificate>(
            IsrgRootX1(context),
            IsrgRootX2(context),
            LetsEncryptE1(context),
            LetsEncryptE5(context),
            LetsEncryptE6(context),
            LetsEncryptE7(context),
            LetsEncryptE8(context),
            LetsEncryptE9(context),
            LetsEncryptR3(context),
            LetsEncryptR10(context),
            LetsEncryptR11(context),
            LetsEncryptR12(context),
            LetsEncryptR13(context),
            LetsEncryptR14(context)
        )
        return LetsEncryptCertificateProviderImpl(certificates)
    }

    @Provides
    @Singleton
    fun trustedCertificateStore(
        letsEncryptCertificateProvider: LetsEncryptCertificateProvider
    ): TrustedCertificateStore? =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            TrustedCertificateStoreImpl(letsEncryptCertificateProvider)
        } else {
            null
        }
}
