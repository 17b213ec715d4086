/*
 * Stops the given foreground service when the media session delivers a custom action equal to the
 * configured name; any other action is ignored.
 */
package com.evdarix.onereader.feature.tts

import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat

class StopActionCallback(private val actionName: String, private val service: TTSForegroundService) :
    MediaSessionCompat.Callback() {

    override fun onCustomAction(action: String?, extras: Bundle?) {
        if (action == actionName) {
            service.stopSelf();
        }
    }
}
