/*
 * Holds the text and click callback for a link row; the callback defaults to a no-op and can be
 * replaced later, since it is a var.
 */
package com.evdarix.mlks.module.login.models

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
data class LoginLinkItemModel(
    val description: String?,
    val buttonText: String,
    var buttonClickListener: () -> Unit = {}
) : LoginItemModel()
