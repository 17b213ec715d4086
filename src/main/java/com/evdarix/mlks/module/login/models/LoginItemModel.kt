package com.evdarix.mlks.module.login.models

/**
 * One entry of the login screen's list.
 */
open class LoginItemModel
