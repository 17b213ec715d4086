package com.evdarix.onereader.utils

/**
 * The reader's log channel: forwards to the host's logger of the current reader session (see
 * [AppLogger.setLogger]) when its level allows the message, else to logcat. [reset] ends the
 * session's logger when the reader finishes.
 */
object AppLogChannel : Logger(Level.VERBOSE) {

    private val defaultLogger: Logger = DefaultLogger(Level.DEBUG)

    @Volatile
    private var logger: Logger = defaultLogger

    internal fun use(customLogger: Logger) {
        logger = customLogger
    }

    fun reset() {
        logger = defaultLogger
    }

    private inline fun forward(level: Level, log: Logger.() -> Unit) {
        val current = logger
        if (level >= current.level) current.log()
    }

    override fun v(tag: String, message: String, throwable: Throwable?) = forward(Level.VERBOSE) { v(tag, message, throwable) }

    override fun w(tag: String, message: String, throwable: Throwable?) = forward(Level.WARN) { w(tag, message, throwable) }

    override fun i(tag: String, message: String, throwable: Throwable?) = forward(Level.INFO) { i(tag, message, throwable) }

    override fun d(tag: String, message: String, throwable: Throwable?) = forward(Level.DEBUG) { d(tag, message, throwable) }

    override fun e(tag: String, message: String, throwable: Throwable?) = forward(Level.ERROR) { e(tag, message, throwable) }
}
