package com.evdarix.letsencrypt

/**
 * A Root is trusted as it is; an Intermediate must be issued by a certificate of the store.
 */
enum class CertificateType {
    Root,
    Intermediate
}
