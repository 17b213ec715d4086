/*
 * Carries a ReaderSession through a Bundle by wrapping it in this Binder, stored under
 * ReaderSession's simple class name. get reads it back from an intent's extras.
 */
package com.evdarix.onereader.data.session

import android.content.Intent
import android.os.Binder
import android.os.Bundle
import com.evdarix.onereader.utils.AppLogger

class ReaderSessionBinder(private val readerSession: ReaderSession) : Binder() {

    companion object {

        private val TAG = ReaderSessionBinder::class.java.simpleName

        fun from(readerSession: ReaderSession): Bundle {
            AppLogger.v(TAG, "put $readerSession")
            val bundle = Bundle()
            bundle.putBinder(ReaderSession::class.java.simpleName, ReaderSessionBinder(readerSession))

            return bundle
        }

        fun get(intent: Intent): ReaderSession? {
            // Missing extras, a missing key or a binder of another type all throw inside
            // runCatching, so get yields null.
            return runCatching {
                val binder = intent.extras!!.getBinder(ReaderSession::class.java.simpleName) as ReaderSessionBinder
                val readerSession = binder.readerSession
                AppLogger.v(TAG, "get $readerSession")
                readerSession
            }.getOrNull()
        }
    }
}
