/*
 * Holds which parts of the mail login form are enabled, plus callbacks that start as null and can
 * be set after construction.
 */
package com.evdarix.mlks.module.login.models

import androidx.compose.runtime.internal.StabilityInferred

/**
 * As a data class, the callbacks take part in equals and hashCode, so two models with different
 * lambdas are not equal.
 */
@StabilityInferred(parameters = 0)
data class LoginMailItemModel(
    val isDescriptionEnabled: Boolean,
    val isIdentifierEnabled: Boolean,
    val isPasswordEnabled: Boolean,
    val isResetPasswordEnabled: Boolean,
    var loginClickListener: ((String, String) -> Unit)? = null,
    var resetPasswordClickListener: ((String) -> Unit)? = null
) : LoginItemModel()
