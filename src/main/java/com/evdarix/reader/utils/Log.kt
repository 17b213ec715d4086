/*
 * Logging front end whose static methods pass each tag, message and throwable to one swappable
 * logger, dropping messages below that logger's level. The companion object is the Logger that
 * callers use. It holds the target in activeLogger, which starts as a DefaultLogger at DEBUG.
 * useCustom replaces the target, and clear removes it, after which every call does nothing.
 */
package com.evdarix.reader.utils

import com.evdarix.onereader.utils.DefaultLogger
import com.evdarix.onereader.utils.Logger

/**
 * Logging facade that forwards messages to the active logger when its level allows them.
 */
class Log {

    /**
     * The companion is itself a Logger, so Log can be passed where a Logger is expected, but the
     * filtering below uses the active logger's level, not this DEBUG one.
     */
    companion object : Logger(Logger.Level.DEBUG) {
        private var activeLogger: Logger? = DefaultLogger(Level.DEBUG)

        @JvmStatic
        internal fun useCustom(customLogger: Logger) = synchronized(this) {
            activeLogger = customLogger
        }

        @JvmStatic
        internal fun clear() = synchronized(this) {
            // With no target, the safe calls in every method below stop at null and the message is
            // dropped.
            activeLogger = null
        }

        /**
         * A message passes when its level is not below the logger's own threshold, so a logger set
         * above DEBUG drops calls to d.
         */
        private fun Logger.isLevelEnabled(level: Level) = level >= this.level

        @JvmStatic
        override fun d(
            tag: String,
            message: String,
            throwable: Throwable?,
        ) {
            activeLogger
                ?.takeIf { it.isLevelEnabled(Level.DEBUG) }
                ?.d(tag, message, throwable)
        }

        @JvmStatic
        override fun e(
            tag: String,
            message: String,
            throwable: Throwable?,
        ) {
            activeLogger
                ?.takeIf { it.isLevelEnabled(Level.ERROR) }
                ?.e(tag, message, throwable)
        }

        @JvmStatic
        override fun i(
            tag: String,
            message: String,
            throwable: Throwable?,
        ) {
            activeLogger
                ?.takeIf { it.isLevelEnabled(Level.INFO) }
                ?.i(tag, message, throwable)
        }

        @JvmStatic
        override fun v(
            tag: String,
            message: String,
            throwable: Throwable?,
        ) {
            activeLogger
                ?.takeIf { it.isLevelEnabled(Level.VERBOSE) }
                ?.v(tag, message, throwable)
        }

        @JvmStatic
        override fun w(
            tag: String,
            message: String,
            throwable: Throwable?,
        ) {
            activeLogger
                ?.takeIf { it.isLevelEnabled(Level.WARN) }
                ?.w(tag, message, throwable)
        }
    }
}
