package com.evdarix.letsencrypt.rootstore

import android.net.http.SslCertificate
import android.os.Build
import com.evdarix.letsencrypt.CertificateType
import com.evdarix.letsencrypt.LetsEncryptCertificateProvider
import java.security.GeneralSecurityException
import java.security.cert.CertPathValidator
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate

class TrustedCertificateStoreImpl(
    private val letsEncryptCertificateProvider: LetsEncryptCertificateProvider
) : TrustedCertificateStore {

    companion object {
        /** The Bundle key under which SslCertificate.saveState keeps the DER-encoded certificate. */
        private const val X509_CERTIFICATE = "x509-certificate"
    }

    /**
     * The issuers are looked up by common name: intermediates are added to the path until a root is
     * reached, then the path (signatures and validity dates) is checked against that root. A chain
     * whose issuer is not in the store is untrusted.
     */
    override fun validateSslCertificateChain(sslCertificate: SslCertificate): CertificateValidationState {
        val serverCertificate = toX509Certificate(sslCertificate)
            ?: return CertificateValidationState.UntrustedChain
        val path = mutableListOf(serverCertificate)
        var issuer = letsEncryptCertificateProvider.findByCname(sslCertificate.issuedBy.cName)
        while (issuer != null && issuer.type() == CertificateType.Intermediate) {
            val intermediate = issuer.certificate() as X509Certificate
            path.add(intermediate)
            issuer = letsEncryptCertificateProvider.findByCname(SslCertificate(intermediate).issuedBy.cName)
        }
        val root = issuer ?: return CertificateValidationState.UntrustedChain
        return try {
            val parameters = PKIXParameters(setOf(TrustAnchor(root.certificate() as X509Certificate, null)))
            parameters.isRevocationEnabled = false
            CertPathValidator.getInstance("PKIX")
                .validate(CertificateFactory.getInstance("X.509").generateCertPath(path), parameters)
            CertificateValidationState.TrustedChain
        } catch (e: GeneralSecurityException) {
            CertificateValidationState.UntrustedChain
        }
    }

    /**
     * SslCertificate.getX509Certificate() only exists from API 29; before, the certificate is read
     * back from the state bundle.
     */
    private fun toX509Certificate(sslCertificate: SslCertificate): X509Certificate? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            sslCertificate.x509Certificate
        } else {
            SslCertificate.saveState(sslCertificate).getByteArray(X509_CERTIFICATE)?.let {
                CertificateFactory.getInstance("X.509").generateCertificate(it.inputStream()) as X509Certificate
            }
        }
}
