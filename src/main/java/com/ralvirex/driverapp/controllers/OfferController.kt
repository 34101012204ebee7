/*
 * Contract for a job offer screen: it exposes text for speech and one-shot live data for voice
 * results and timeouts, plus controls for pausing the offer timer and starting voice listening.
 */
package com.ralvirex.driverapp.controllers

import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData

interface OfferController {
    fun getTtsAddress(): String?
    val isVoiceCommandsEnabled: Boolean
    val isVoiceCommandsActive: SingleObserverConsumableLiveData<Boolean>
    val timedOut: SingleObserverConsumableLiveData<Unit>
    val jobAcceptedViaVoice: SingleObserverConsumableLiveData<Boolean>
    val jobRejectedViaVoice: SingleObserverConsumableLiveData<Boolean>
    val jobCommandCanceled: SingleObserverConsumableLiveData<Boolean>
    fun pauseTimeOutTimer()
    fun resumeTimeOutTimer()
    /**
     * canReject tells the implementation whether a spoken reject is accepted.
     */
    fun listenForVoiceCommand(canReject: Boolean)
    fun listenForCancelVoiceCommand()
    fun setTtsComplete()
}
