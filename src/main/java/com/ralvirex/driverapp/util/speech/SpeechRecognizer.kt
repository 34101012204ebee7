/*
 * Keeps the platform speech recognizer listening in a loop and passes its text to a SpeechListener
 * until that listener declines a result or closeSpeechOperations is called. startSpeechRecognition
 * starts a session on the main thread, arms a restart timer and, one second later, mutes the
 * system sound streams. Each recognizer callback either reschedules the restart timer or, on a
 * declined result, closes everything. The flags stopped, finalSpeechResultFound and
 * onReadyForSpeech are shared between the callbacks, the timers and the start method. Closing
 * cancels both timers, destroys the recognizer and unmutes the streams.
 */
package com.ralvirex.driverapp.util.speech

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH
import android.speech.RecognizerIntent.EXTRA_CALLING_PACKAGE
import android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL
import android.speech.RecognizerIntent.EXTRA_MAX_RESULTS
import android.speech.RecognizerIntent.EXTRA_PARTIAL_RESULTS
import android.speech.SpeechRecognizer.ERROR_AUDIO
import android.speech.SpeechRecognizer.ERROR_CLIENT
import android.speech.SpeechRecognizer.ERROR_NO_MATCH
import android.speech.SpeechRecognizer.ERROR_SPEECH_TIMEOUT
import android.speech.SpeechRecognizer.RESULTS_RECOGNITION
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SpeechRecognizer(private val app: Context, private val listener: SpeechListener) {

    private val maxVoiceResults = 2

    private val muteTime = 1000L
    /**
     * If nothing reschedules it, a session is restarted 5000 ms after it starts. A partial result
     * pushes the restart to 2000 ms after that result, and a final result or recoverable error
     * restarts after 250 ms.
     */
    private val maxInitialPause = 5000L
    private val maxPauseTime = 2000L
    private val partialDelayTime = 250L

    private val errorTimeout = 5000L

    /**
     * Once set, later partial and final callbacks are ignored until the next session clears it on
     * start.
     */
    private var finalSpeechResultFound = false
    private var currentSpeechLanguage: String? = null
    private var supportedSpeechLanguages: ArrayList<String>? = null

    private val recoverableErrors = listOf(
        ERROR_NO_MATCH,
        ERROR_SPEECH_TIMEOUT,
        ERROR_AUDIO,
        ERROR_CLIENT
    )

    /**
     * onError indexes this array by the error code and falls back to the first entry when the code
     * is out of range.
     */
    private val errorDescriptions = app.resources.getStringArray(R.array.speech_errors).toList()

    private val speechIntent = Intent(ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(EXTRA_LANGUAGE_MODEL, "free_form")
        putExtra(EXTRA_CALLING_PACKAGE, app.packageName)
        putExtra(EXTRA_PARTIAL_RESULTS, true)
        putExtra(EXTRA_MAX_RESULTS, maxVoiceResults)
    }

    /**
     * Set only by closeSpeechOperations, so a timer restart that fires after closing does nothing.
     */
    private var stopped = false
    private var onReadyForSpeech = false

    private var speechRecognizer: android.speech.SpeechRecognizer? = null
    private var listeningTime = 0L

    private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private var restartSpeechTask: TimerTask? = null
    private var muteTask: TimerTask? = null

    private val recognitionListener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            listener.onSpeechReady()
            onReadyForSpeech = true
        }

        override fun onResults(results: Bundle?) {
            if (finalSpeechResultFound) return

            finalSpeechResultFound = true

            val result = parseSpeechResult(results)

            // A valid result the listener rejects by returning false ends recognition for good; an
            // empty or rejected-free result simply leads to a restart.
            if (result.valid && !listener.onSpeechResult(result.speechResult)) {
                closeSpeechOperations()
                return
            }

            restartRecognition(didError = false, delayTime = partialDelayTime)
        }

        override fun onPartialResults(partialResults: Bundle?) {
            if (finalSpeechResultFound) return

            val result = parseSpeechResult(partialResults)

            if (result.valid && !listener.onSpeechResult(result.speechResult)) {
                finalSpeechResultFound = true
                closeSpeechOperations()
                return
            }

            // restartRecognition cancels the pending task, so each partial result moves the
            // restart another 2000 ms ahead.
            restartRecognition(didError = false, delayTime = maxPauseTime)
        }

        override fun onError(error: Int) {
            val elapsedTime = System.currentTimeMillis() - listeningTime

            // An early no-match is ignored: for example, at 3000 ms elapsed with no ready callback
            // yet, it returns and the 5000 ms start-up restart stays pending.
            if (elapsedTime < errorTimeout && error == ERROR_NO_MATCH && !onReadyForSpeech) return

            if (recoverableErrors.contains(error)) {
                // Passing didError as true makes the next start destroy and recreate the
                // recognizer instead of reusing it.
                restartRecognition(didError = true, delayTime = partialDelayTime)
            } else {
                val errMsg = errorDescriptions.getOrNull(error) ?: errorDescriptions.first()

                listener.onSpeechError(errMsg)

                onReadyForSpeech = false
            }
        }

        override fun onBeginningOfSpeech() = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
    }

    fun startSpeechRecognition(error: Boolean = false, fromRestart: Boolean = false) {
        onReadyForSpeech = false

        // Only timer restarts honour stopped; a direct call clears it and resumes recognition.
        if (fromRestart && stopped) return

        stopped = false

        CoroutineScope(Dispatchers.Main).launch {
            // Checked again because closeSpeechOperations may run before this coroutine does.
            if (stopped) return@launch

            if (!android.speech.SpeechRecognizer.isRecognitionAvailable(app)) {
                val errMsg = app.getString(R.string.speech_error_no_service)
                listener.onSpeechError(errMsg)
                return@launch
            }

            listeningTime = System.currentTimeMillis()
            finalSpeechResultFound = false

            // Without an error the existing recognizer is cancelled and reused; after an error, or
            // when none exists, a new one is created with the shared callback.
            if (!error && speechRecognizer != null) {
                speechRecognizer?.cancel()
            } else {
                speechRecognizer?.destroy()
                speechRecognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(app)
                speechRecognizer?.setRecognitionListener(recognitionListener)
            }

            speechRecognizer?.startListening(speechIntent)

            restartRecognition(didError = false, delayTime = maxInitialPause)

            muteTask?.cancel()
            // The previous mute task is cancelled so only one is pending, and muting is skipped if
            // recognition stopped within that second.
            muteTask = Timer.schedule(muteTime) { if (!stopped) mute(true) }
        }
    }

    private fun restartRecognition(didError: Boolean, delayTime: Long) {
        restartSpeechTask?.cancel()
        restartSpeechTask = Timer.schedule(delayTime) {
            listener.onSpeechRestart()
            startSpeechRecognition(didError, fromRestart = true)
        }
    }

    fun closeSpeechOperations() {
        stopped = true

        speechRecognizer?.destroy()
        speechRecognizer = null

        restartSpeechTask?.cancel()
        restartSpeechTask = null

        muteTask?.cancel()
        muteTask = null

        // Restores the streams that the mute task may have silenced.
        mute(false)
    }

    private fun mute(mute: Boolean) {
        val direction = if (mute) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE

        listOf(
            AudioManager.STREAM_NOTIFICATION,
            AudioManager.STREAM_ALARM,
            AudioManager.STREAM_MUSIC,
            AudioManager.STREAM_RING,
            AudioManager.STREAM_SYSTEM
        ).forEach { stream ->
            try {
                // Each stream is adjusted in its own try block, so a failure on one still lets the
                // others be muted or unmuted.
                audioManager.adjustStreamVolume(stream, direction, 0)
            } catch (e: Exception) {
            }
        }
    }

    private fun parseSpeechResult(bundle: Bundle?): SpeechResult {
        if (bundle == null) return SpeechResult(false, emptyList())

        val dataList = bundle.getStringArrayList(RESULTS_RECOGNITION) ?: return SpeechResult(
            false,
            emptyList()
        )

        // Blank and null entries are dropped, so [" go ", "", null] becomes ["go"] and the result
        // is valid.
        val results = dataList.mapNotNull { it?.trim() }.filter { it.isNotEmpty() }

        return SpeechResult(results.isNotEmpty(), results)
    }

    interface SpeechListener {
        /**
         * Returning false tells the recognizer to stop listening; true keeps the restart loop
         * going.
         */
        fun onSpeechResult(liveSpeechResult: List<String>): Boolean
        fun onSpeechError(errMsg: String)
        fun onSpeechReady()
        fun onSpeechRestart()
    }

    data class SpeechResult(val valid: Boolean, val speechResult: List<String>)
}
