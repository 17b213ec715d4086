/*
 * Checks the Let's Encrypt certificate provider and the trust store built from it. At the runner's
 * own SDK level the module returns no store. The test then sets Build.VERSION.SDK_INT to Nougat
 * through reflection and validates chains for certificates looked up by common name. It restores
 * the real value in finally, so later tests in the same process see the original level.
 */
package com.evdarix.letsencrypt

import android.net.http.SslCertificate
import android.os.Build
import com.evdarix.letsencrypt.rootstore.CertificateValidationState.TrustedChain
import com.evdarix.letsencrypt.rootstore.CertificateValidationState.UntrustedChain
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CertificateTrustedStoreModuleTest {

    @Test
    fun theStoreOfOldSdksTrustsOnlyLiveLetsEncryptChains() {
        val module = CertificateTrustedStoreModule()
        val provider = module.letsEncryptCertificateProvider(RuntimeEnvironment.getApplication())
        // Distinct certificates are counted through a set, so a certificate listed twice counts
        // once.
        assertEquals(14, provider.certificates().map { it.certificate() }.toSet().size)
        assertNull(module.trustedCertificateStore(provider))

        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N)
        try {
            val store = module.trustedCertificateStore(provider)!!
            fun validate(cname: String) =
                store.validateSslCertificateChain(SslCertificate(provider.findByCname(cname)!!.certificate() as X509Certificate))
            assertEquals(TrustedChain, validate("R10"))
            assertEquals(TrustedChain, validate("E6"))
            // R3 expired in September 2025.
            assertEquals(UntrustedChain, validate("R3"))

            // A certificate from the JDK's own trust store whose subject does not mention ISRG
            // serves as one outside the Let's Encrypt chains; first throws if none qualifies.
            val cacerts = KeyStore.getInstance(KeyStore.getDefaultType())
            File(System.getProperty("java.home"), "lib/security/cacerts").inputStream().use { cacerts.load(it, null) }
            val unrelated = cacerts.aliases().asSequence().map { cacerts.getCertificate(it) as X509Certificate }
                .first { "ISRG" !in it.subjectX500Principal.name }
            assertEquals(UntrustedChain, store.validateSslCertificateChain(SslCertificate(unrelated)))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
