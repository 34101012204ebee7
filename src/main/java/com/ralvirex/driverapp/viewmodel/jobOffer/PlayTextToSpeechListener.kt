/*
 * Listens to text-to-speech playback and tells both controllers when any utterance finishes, while
 * start and error events are ignored.
 */
package com.ralvirex.driverapp.viewmodel.jobOffer

import android.speech.tts.UtteranceProgressListener

import com.ralvirex.driverapp.controllers.JobOfferController
import com.ralvirex.driverapp.controllers.UserEnquiryController

class PlayTextToSpeechListener : UtteranceProgressListener() {
    override fun onStart(utteranceId: String)= Unit
    /**
     * The utterance id is not checked, so every finished utterance notifies both controllers.
     */
    override fun onDone(utteranceId: String) {
        JobOfferController.setTtsComplete()
        UserEnquiryController.setTtsComplete()
    }
    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String) = Unit
}
