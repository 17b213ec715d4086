package com.evdarix.onereader.data

import com.evdarix.onereader.data.session.ReaderSettings

enum class DisplayMode {
    AUTO,
    LIGHT,
    DARK;

    companion object {
        /**
         * The mode used before the reader picks one: AUTO follows the system when the settings allow it.
         */
        fun defaultFrom(readerSettings: ReaderSettings): DisplayMode =
            if (readerSettings.shouldEnableAutoDisplayMode) AUTO else LIGHT
    }
}
