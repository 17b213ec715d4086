package com.evdarix.letsencrypt

interface LetsEncryptCertificateProvider {

    fun certificates(): List<LetsEncryptCertificate>

    /**
     * The certificate whose subject common name is [cname], or null when the store has none.
     */
    fun findByCname(cname: String): LetsEncryptCertificate?
}
