package com.evdarix.lib.mlkc.operations.base

/** The operations reported on the operation status bus (EventOperation). */
enum class KCOperation {
    AUTHENTICATE_MEMBER,
    COMPILE_RIGHTS,
    LOGOUT_MEMBER
}
