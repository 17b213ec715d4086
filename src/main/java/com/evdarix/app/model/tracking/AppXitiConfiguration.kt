package com.evdarix.app.model.tracking

import android.content.Context
import com.evdarix.mlks.config.tracking.IXitiConfiguration

/**
 * The app is not measured with AT Internet; it uses Piano Analytics.
 */
class AppXitiConfiguration(val context: Context) : IXitiConfiguration {
    override fun xitiSiteId(): String? = null
}
