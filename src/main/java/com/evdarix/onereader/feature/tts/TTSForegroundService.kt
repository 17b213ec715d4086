/*
 * Keeps reading aloud running apart from any screen. start and stop send intents, onStartCommand
 * stores the texts and goes foreground, and onInit or speak queue them on the engine. The static
 * isRunning and onStateChanged carry its state back to the UI: STARTED from speak, COMPLETED when
 * the last utterance ends, and STOPPED from onDestroy unless completion came first. Stops arrive
 * through stop, the notification action or the media session's custom action.
 */
package com.evdarix.onereader.feature.tts

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.evdarix.onereader.R
import com.evdarix.onereader.data.article.TextToPlayState
import java.util.Locale

/**
 * Reads an article's texts aloud with Android's TextToSpeech, one utterance a text in order, as a
 * foreground service with a media session whose stop action ([StopActionCallback]) ends it. The
 * service stops itself when the last text is spoken.
 */
class TTSForegroundService : Service(), TextToSpeech.OnInitListener {

    companion object {
        const val EXTRA_TEXTS = "com.evdarix.onereader.tts.TEXTS"
        const val EXTRA_LANGUAGE = "com.evdarix.onereader.tts.LANGUAGE"
        const val ACTION_STOP = "com.evdarix.onereader.tts.STOP"
        private const val CHANNEL_ID = "or_text_to_speech"
        private const val NOTIFICATION_ID = 7311
        private const val UTTERANCE_PREFIX = "or_tts_"

        /** Told when the reading starts, is stopped or completes. */
        var onStateChanged: ((TextToPlayState) -> Unit)? = null

        /**
         * True between this service's onCreate and onDestroy; only the service can change it.
         */
        var isRunning = false
            private set

        /**
         * From API 26, startForegroundService requires a startForeground call soon after, which
         * onStartCommand makes for each non-stop intent.
         */
        fun start(context: Context, texts: List<String>, language: String?) {
            val intent = Intent(context, TTSForegroundService::class.java)
                .putStringArrayListExtra(EXTRA_TEXTS, ArrayList(texts))
                .putExtra(EXTRA_LANGUAGE, language)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, TTSForegroundService::class.java))
        }
    }

    private var textToSpeech: TextToSpeech? = null
    private var ready = false
    private var completed = false
    private var texts: List<String> = emptyList()
    private var language: String? = null
    private lateinit var mediaSession: MediaSessionCompat

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        mediaSession = MediaSessionCompat(this, "OrTextToSpeech").apply {
            setCallback(StopActionCallback(ACTION_STOP, this@TTSForegroundService))
            setPlaybackState(
                PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1f)
                    .addCustomAction(ACTION_STOP, getString(R.string.or_stop_listening), android.R.drawable.ic_media_pause)
                    .build()
            )
            isActive = true
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Missing extras give an empty list and a null language.
        texts = intent?.getStringArrayListExtra(EXTRA_TEXTS).orEmpty()
        language = intent?.getStringExtra(EXTRA_LANGUAGE)
        startForeground(NOTIFICATION_ID, buildNotification())
        val current = textToSpeech
        // The first start creates the engine, and onInit speaks. A start after init replaces the
        // reading now. A start while init is pending only swaps texts, which onInit then speaks.
        when {
            current == null -> textToSpeech = TextToSpeech(this, this)
            ready -> speak(current)
        }
        return START_NOT_STICKY
    }

    override fun onInit(status: Int) {
        val tts = textToSpeech
        // A failed engine ends the service, and onDestroy then reports STOPPED.
        if (status != TextToSpeech.SUCCESS || tts == null) {
            stopSelf()
            return
        }
        ready = true
        // The language is a BCP 47 tag such as en-GB; without one the engine keeps its default.
        language?.let { tts.language = Locale.forLanguageTag(it) }
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {}

            override fun onDone(utteranceId: String?) {
                // Only the last utterance ends the reading, for example id or_tts_2 with 3 texts;
                // earlier ones are ignored.
                if (utteranceId == UTTERANCE_PREFIX + texts.lastIndex) {
                    // completed is set before stopSelf so onDestroy does not also report STOPPED.
                    completed = true
                    onStateChanged?.invoke(TextToPlayState.COMPLETED)
                    stopSelf()
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                stopSelf()
            }
        })
        speak(tts)
    }

    private fun speak(tts: TextToSpeech) {
        completed = false
        // completed is cleared so a later cut-short reading reports STOPPED. The first text
        // flushes the queue, so a new start replaces the old reading; the rest are appended with
        // ids by index.
        texts.forEachIndexed { index, text ->
            tts.speak(text, if (index == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, UTTERANCE_PREFIX + index)
        }
        onStateChanged?.invoke(TextToPlayState.STARTED)
    }

    /**
     * The notification's stop action sends ACTION_STOP back to this service, where onStartCommand
     * handles it first; setShowActionsInCompactView(0) keeps that action visible when collapsed.
     */
    private fun buildNotification() = NotificationCompat.Builder(this, createChannel())
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(getString(R.string.or_tts_channel))
        .setContentText(texts.firstOrNull())
        .setOngoing(true)
        .addAction(
            android.R.drawable.ic_media_pause, getString(R.string.or_stop_listening),
            PendingIntent.getService(
                this, 0, Intent(this, TTSForegroundService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        .setStyle(androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(mediaSession.sessionToken).setShowActionsInCompactView(0))
        .build()

    private fun createChannel(): String {
        // Channels exist only from API 26; recreating an existing channel is harmless, and the id
        // is returned either way.
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.or_tts_channel), NotificationManager.IMPORTANCE_LOW)
            )
        }
        return CHANNEL_ID
    }

    override fun onDestroy() {
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        textToSpeech = null
        mediaSession.isActive = false
        mediaSession.release()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        isRunning = false
        // completed tells a finished reading from one cut short, so listeners get one end state
        // per reading.
        if (!completed) onStateChanged?.invoke(TextToPlayState.STOPPED)
        super.onDestroy()
    }

    /**
     * Nothing binds to this service; it is only started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
