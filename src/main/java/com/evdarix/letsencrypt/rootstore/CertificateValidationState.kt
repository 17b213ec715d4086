/*
 * The outcome of a chain check: the chain is trusted or untrusted.
 */
package com.evdarix.letsencrypt.rootstore

sealed class CertificateValidationState {

    data object TrustedChain : CertificateValidationState()

    data object UntrustedChain : CertificateValidationState()
}
