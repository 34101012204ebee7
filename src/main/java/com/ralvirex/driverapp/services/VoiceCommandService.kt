/*
 * Listens for spoken commands and reports which command key was heard. startVoiceCommands checks
 * microphone permission, replaces any running recognizer with a new one and posts readiness to
 * onReadyForSpeech. Each batch of recognised phrases goes to checkResult, which posts the first
 * matching key to onMatch. hasFoundMatch is shared with the error callback, so an error that
 * follows a match neither posts false nor shows a toast.
 */
package com.ralvirex.driverapp.services

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.utils.MDUtil
import com.ralvirex.driverapp.controllers.AnalyticsController
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import com.ralvirex.driverapp.util.speech.SpeechRecognizer
import java.util.Locale
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class VoiceCommandService : KoinComponent
{
    private var hasFoundMatch = false

    private val context: Context by inject()
    private val analyticsController: AnalyticsController by inject()
    private var speechRecognizer: SpeechRecognizer? = null

    val onMatch = SingleObserverConsumableLiveData<String>()
    val onReadyForSpeech = SingleObserverConsumableLiveData<Boolean>()

    // wordsList maps each command key to a string array resource id whose entries are the trigger
    // words for that key.
    fun startVoiceCommands(wordsList: Map<String, Int>)
    {
        // Without RECORD_AUDIO no recognizer is created, and observers get false at once.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            onReadyForSpeech.postValue(false)
            return
        }
        hasFoundMatch = false
        // Closes any recognizer from an earlier call before the new one replaces it in
        // speechRecognizer.
        stopVoiceCommands()
        speechRecognizer = SpeechRecognizer(
            context,
            object : SpeechRecognizer.SpeechListener
            {
                override fun onSpeechReady()
                    = analyticsController.logMethod(this@VoiceCommandService::class.java)

                override fun onSpeechRestart()
                    = analyticsController.logMethod(this@VoiceCommandService::class.java)

                override fun onSpeechResult(liveSpeechResult: List<String>): Boolean
                {
                    analyticsController.logMethod(this@VoiceCommandService::class.java, liveSpeechResult.joinToString())
                    // Returns false once a word has matched, and true while nothing in the batch
                    // matches.
                    return !checkResult(liveSpeechResult, wordsList);
                }

                override fun onSpeechError(errMsg: String)
                {
                    analyticsController.logMethod(this@VoiceCommandService::class.java, errMsg)
                    if (hasFoundMatch)
                    {
                        return
                    }
                    onReadyForSpeech.postValue(false)
                    Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show()
                }
            }
        )

        speechRecognizer!!.startSpeechRecognition()

        onReadyForSpeech.postValue(true)
    }

    private fun checkResult(speechResults: List<String>, wordsList: Map<String, Int>): Boolean
    {
        val speechWords = mutableListOf<String>()
        // Each phrase is lower-cased and split on single spaces, so "Go Home" gives "go" and
        // "home".
        speechResults.forEach { speechWords.addAll(it.lowercase(Locale.ROOT).split(" ")) }
        // the most recently spoken words are checked first
        speechWords.reverse()

        // The resource arrays are reloaded on every result, and keys keep the iteration order of
        // wordsList, so a word listed under two keys goes to the earlier key.
        val matchersList = wordsList.map { matcher -> matcher.key to with(MDUtil) { context.getStringArray(matcher.value) } }.toMap()
        speechWords.forEach { speechWord ->
            matchersList.forEach { matcher ->
                if (matcher.value.map { str -> str.lowercase(Locale.ROOT) }.toSet().contains(speechWord))
                {
                    onMatch.postValue(matcher.key)
                    hasFoundMatch = true
                    return true
                }
            }
        }
        return false
    }

    fun stopVoiceCommands()
    {
        speechRecognizer?.closeSpeechOperations()
    }
}
