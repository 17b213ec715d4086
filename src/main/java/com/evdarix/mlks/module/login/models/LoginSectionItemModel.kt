package com.evdarix.mlks.module.login.models

/**
 * A section header of the login screen.
 */
data class LoginSectionItemModel(val title: String) : LoginItemModel()
