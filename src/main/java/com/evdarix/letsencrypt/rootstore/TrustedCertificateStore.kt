package com.evdarix.letsencrypt.rootstore

import android.net.http.SslCertificate

interface TrustedCertificateStore {

    /**
     * Checks that the server certificate chains up, through the store's intermediates, to one of
     * its roots.
     */
    fun validateSslCertificateChain(sslCertificate: SslCertificate): CertificateValidationState
}
