package com.evdarix.mlks.config

/**
 * Firebase dynamic links of the app: the link domain shared links are built on.
 */
interface IFirebaseDLConfiguration {
    fun domainUriPrefix(): String?
}
