/*
 * Returns a fixed web address for each of the four legal pages, whatever context is passed in.
 */
package com.evdarix.app.model.configuration

import android.content.Context
import com.evdarix.mlks.config.ILegalConfiguration

/**
 * The legal pages of the magazine's site.
 */
class AppLegalConfiguration(val context: Context) : ILegalConfiguration {

    override fun legalNoticeUrl(): String? = "https://www.magazine.example/mentions-legales"

    override fun termsOfUseUrl(): String? = "https://www.magazine.example/cgu"

    override fun termsOfSaleUrl(): String? = "https://www.magazine.example/cgv"

    override fun privacyPolicyUrl(): String? = "https://www.magazine.example/politique-de-confidentialite"
}
