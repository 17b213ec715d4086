package com.evdarix.letsencrypt

import java.security.cert.Certificate

/**
 * One certificate of the Let's Encrypt chain, read from the app's raw resources.
 */
interface LetsEncryptCertificate {

    fun certificate(): Certificate

    fun type(): CertificateType
}
