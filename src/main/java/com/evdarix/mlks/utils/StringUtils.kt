/*
 * Upper-cases the first character of a string with title case in the default locale; an empty
 * string is returned unchanged.
 */
package com.evdarix.mlks.utils

import java.util.Locale

object StringUtils {

    fun String.capitalize(): String {
        return if (isNotEmpty()) {
            StringBuilder()
                .append(if (get(0).isLowerCase()) get(0).titlecase(Locale.getDefault()) else get(0).toString())
                .append(substring(1))
                .toString()
        } else {
            this
        }
    }
}
