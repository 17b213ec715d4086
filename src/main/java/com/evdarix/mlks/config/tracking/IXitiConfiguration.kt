package com.evdarix.mlks.config.tracking

/**
 * AT Internet (Xiti) measurement of the app: its site id, none when it is not measured.
 */
interface IXitiConfiguration {
    fun xitiSiteId(): String?
}
