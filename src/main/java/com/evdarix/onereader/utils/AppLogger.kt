package com.evdarix.onereader.utils

/**
 * The reader's logging facade; every message goes through [AppLogChannel].
 */
object AppLogger : Logger(Level.VERBOSE) {

    val channel: Logger
        get() = com.evdarix.onereader.utils.AppLogChannel

    val AppLogChannel: Logger
        get() = com.evdarix.onereader.utils.AppLogChannel

    /**
     * Sends the reader's messages to the host's logger until the channel is reset.
     */
    fun setLogger(logger: Logger) {
        com.evdarix.onereader.utils.AppLogChannel.use(logger)
    }

    override fun v(tag: String, message: String, throwable: Throwable?) = channel.v(tag, message, throwable)

    override fun w(tag: String, message: String, throwable: Throwable?) = channel.w(tag, message, throwable)

    override fun i(tag: String, message: String, throwable: Throwable?) = channel.i(tag, message, throwable)

    override fun d(tag: String, message: String, throwable: Throwable?) = channel.d(tag, message, throwable)

    override fun e(tag: String, message: String, throwable: Throwable?) = channel.e(tag, message, throwable)
}
