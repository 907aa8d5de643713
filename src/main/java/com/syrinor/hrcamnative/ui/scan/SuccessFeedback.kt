/*
 * Plays a feedback sound for a scan, using a chosen sound URI and volume when set and a built-in
 * alarm-stream tone otherwise. observeSettings copies each settings value from SoundSettingsStore
 * into a state flow that playSuccess reads when called; until the first value arrives, the default
 * held in that flow applies. Each play builds a new MediaPlayer that frees itself on completion or
 * error. release frees the tone generator and cancels the settings collection.
 */
package com.syrinor.hrcamnative.ui.scan

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.net.Uri
import com.syrinor.hrcamnative.data.SoundSettings
import com.syrinor.hrcamnative.data.SoundSettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

class SuccessFeedback(
    private val context: Context,
) {
    private val toneGenAlarm = ToneGenerator(AudioManager.STREAM_ALARM, 100)
    private val current = MutableStateFlow(SoundSettings(null, null, 1.0f, 1.0f))
    private var collectorJob: Job? = null

    fun observeSettings(scope: CoroutineScope) {
        // A second call while collection runs does nothing; once the job is cancelled or finished,
        // a new collector can start.
        if (collectorJob?.isActive == true) return
        collectorJob = scope.launch(Dispatchers.IO) {
            SoundSettingsStore(context).settings.collectLatest { current.value = it }
        }
    }

    /**
     * Reads the latest settings at call time, so a change applies on the next scan.
     */
    fun playSuccess() = play(current.value.successSoundUri, current.value.successVolume, isSuccess = true)
    fun playDenied() {} // no sound is played for denied scans
    fun preview(uriString: String?, volume: Float, isSuccess: Boolean) = play(uriString, volume, isSuccess)

    private fun play(uriString: String?, volume: Float, isSuccess: Boolean) {
        if (uriString.isNullOrBlank()) {
            fallback(isSuccess); return
        }
        var player: MediaPlayer? = null
        try {
            player = MediaPlayer()
            player.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                setDataSource(context, Uri.parse(uriString))
                setVolume(volume, volume)
                setOnCompletionListener { it.release() }
                // Returning true marks the error as handled, so the completion listener does not
                // release the player a second time.
                setOnErrorListener { mp, _, _ -> mp.release(); true }
                // prepare() loads the source synchronously on the calling thread, and any failure
                // throws into the catch below.
                prepare()
                start()
            }
        } catch (e: Exception) {
            // A bad URI or failed prepare frees the player and plays the built-in tone instead.
            player?.release()
            fallback(isSuccess)
        }
    }

    // Built-in tone used when no custom sound is set or it cannot be played
    private fun fallback(isSuccess: Boolean) {
        if (isSuccess) toneGenAlarm.startTone(ToneGenerator.TONE_PROP_ACK, 250)
        else toneGenAlarm.startTone(55, 400)
    }

    fun release() {
        try { toneGenAlarm.release() } catch (_: Exception) {}
        collectorJob?.cancel()
    }
}
