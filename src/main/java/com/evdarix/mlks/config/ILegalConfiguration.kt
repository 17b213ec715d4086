package com.evdarix.mlks.config

/**
 * The legal pages of the app; a null URL hides its menu entry.
 */
interface ILegalConfiguration {
    fun legalNoticeUrl(): String?
    fun termsOfUseUrl(): String?
    fun termsOfSaleUrl(): String?
    fun privacyPolicyUrl(): String?

    fun hasAtLeastOneLink(): Boolean =
        listOf(legalNoticeUrl(), termsOfUseUrl(), termsOfSaleUrl(), privacyPolicyUrl()).any { !it.isNullOrEmpty() }
}
