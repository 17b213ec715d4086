/*
 * Gives the certificate store the R13 intermediate. The certificate is parsed from its raw
 * resource on the first certificate() call, and the same instance is returned after that.
 */
package com.evdarix.letsencrypt.rootstore

import android.content.Context
import com.evdarix.letsencrypt.CertificateType
import com.evdarix.letsencrypt.LetsEncryptCertificate
import com.evdarix.letsencrypt.R
import java.security.cert.Certificate
import java.security.cert.CertificateFactory

/**
 * Let's Encrypt R13 Intermediate Certificate
 */
class LetsEncryptR13(private val context: Context) : LetsEncryptCertificate {

  /**
   * Kotlin's lazy is synchronized by default, so concurrent first calls parse only once. A parse
   * failure is not cached, so the next call tries again.
   */
  private val lazyCertificate: Lazy<Certificate> = lazy {
    loadCertificate(this)
  }

  companion object {
    private fun loadCertificate(instance: LetsEncryptR13): Certificate {
      return instance.context.resources.openRawResource(R.raw.lets_encrypt_r13).use {
        CertificateFactory.getInstance("X.509").generateCertificate(it)
      }
    }
  }

  private fun getCertificate(): Certificate {
    return lazyCertificate.value
  }

  override fun certificate(): Certificate = getCertificate()

  override fun type(): CertificateType = CertificateType.Intermediate
}
