package com.evdarix.app.model.configuration

import com.evdarix.mlks.config.IFirebaseDLConfiguration

/**
 * The app has no dynamic-link domain.
 */
class AppFirebaseDLConfiguration : IFirebaseDLConfiguration {
    override fun domainUriPrefix(): String? = null
}
