package com.evdarix.mlks.module.offers.model

/**
 * Which legal links the offers footer offers.
 */
data class Terms(
    val privacyPolicy: Boolean,
    val termsOfSale: Boolean,
    val legalNotice: Boolean,
)
