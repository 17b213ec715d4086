/*
 * Adapts the reader library's Logger to the app's Log facade: each level method forwards tag,
 * message and throwable unchanged to the matching Log call.
 */
package com.evdarix.mlks.reader

import com.evdarix.lib.mlkc.utilities.logger.Log
import com.evdarix.onereader.utils.Logger

/**
 * The reader's logger: hands every reader log line to the app's Log facade.
 */
class LogTransformer(level: Level = Level.VERBOSE) : Logger(level) {

    /**
     * The constructor level goes to the base Logger, and these overrides do no level check of
     * their own.
     */
    override fun v(tag: String, message: String, throwable: Throwable?) = Log.v(tag, message, throwable)

    override fun w(tag: String, message: String, throwable: Throwable?) = Log.w(tag, message, throwable)

    override fun i(tag: String, message: String, throwable: Throwable?) = Log.i(tag, message, throwable)

    override fun d(tag: String, message: String, throwable: Throwable?) = Log.d(tag, message, throwable)

    override fun e(tag: String, message: String, throwable: Throwable?) = Log.e(tag, message, throwable)
}
