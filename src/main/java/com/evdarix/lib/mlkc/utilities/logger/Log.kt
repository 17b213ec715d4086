package com.evdarix.lib.mlkc.utilities.logger

/**
 * Logging facade of the core library. Every call goes to the Android log; a null message is
 * logged as "null".
 */
object Log {

    @JvmStatic
    @JvmOverloads
    fun d(tag: String?, message: String?, error: Throwable? = null) {
        android.util.Log.d(tag, message.toString(), error)
    }

    @JvmStatic
    @JvmOverloads
    fun i(tag: String?, message: String?, error: Throwable? = null) {
        android.util.Log.i(tag, message.toString(), error)
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: String?, message: String?, error: Throwable? = null) {
        android.util.Log.w(tag, message.toString(), error)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String?, message: String?, error: Throwable? = null) {
        android.util.Log.e(tag, message.toString(), error)
    }

    @JvmStatic
    @JvmOverloads
    fun v(tag: String?, message: String?, error: Throwable? = null) {
        android.util.Log.v(tag, message.toString(), error)
    }
}
