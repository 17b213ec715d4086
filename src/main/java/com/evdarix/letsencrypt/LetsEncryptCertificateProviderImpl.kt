/*
 * Wraps a fixed set of certificates. It lists them in set order and finds the first one whose
 * subject common name equals a given string.
 */
package com.evdarix.letsencrypt

import android.net.http.SslCertificate
import java.security.cert.X509Certificate

class LetsEncryptCertificateProviderImpl(
    private val certificates: Set<LetsEncryptCertificate>
) : LetsEncryptCertificateProvider {

    override fun certificates(): List<LetsEncryptCertificate> = certificates.toList()

    override fun findByCname(cname: String): LetsEncryptCertificate? =
        certificates.asSequence()
            .filter { certificate ->
                val x509Certificate = certificate.certificate() as X509Certificate
                // The sequence stops at the first exact, case-sensitive match, so later
                // certificates are not loaded. If nothing matches, the result is null.
                val issuedTo = SslCertificate(x509Certificate).issuedTo
                val match = issuedTo.cName == cname
                match
            }
            .firstOrNull()
}
