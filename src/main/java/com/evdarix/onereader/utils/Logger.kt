/*
 * Subclasses implement one logging method per severity, each with a tag, message and optional
 * throwable; the constructor's level is only stored.
 */
package com.evdarix.onereader.utils

abstract class Logger(
    val level: Level
) {

    /**
     * Ordinals rise with severity, from VERBOSE up to ERROR.
     */
    enum class Level {
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    abstract fun v(tag: String, message: String, throwable: Throwable? = null)

    abstract fun w(tag: String, message: String, throwable: Throwable? = null)

    abstract fun i(tag: String, message: String, throwable: Throwable? = null)

    abstract fun d(tag: String, message: String, throwable: Throwable? = null)

    abstract fun e(tag: String, message: String, throwable: Throwable? = null)
}
