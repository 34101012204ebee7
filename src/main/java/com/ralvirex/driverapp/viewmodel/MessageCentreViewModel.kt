/*
 * Sends a known driver message and records it as outgoing once the acknowledgment succeeds.
 * sendMessage stores the text and a timestamp as pending and sets loading. The acknowledgment
 * collector started in onCreate clears loading, stores the pending message only on success, and
 * clears the pending fields in every case. The collector must be running for loading ever to
 * return to false.
 */
package com.ralvirex.driverapp.viewmodel

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvirex.driverapp.businesslogic.messages.controllers.DriverMessageController
import com.ralvirex.driverapp.controllers.MessageController
import com.ralvirex.driverapp.util.MessageDbHelper
import java.util.Calendar
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class MessageCentreViewModel : ViewModel(), DefaultLifecycleObserver {
    val loading = MutableLiveData(false)

    val successState = MutableLiveData(0)
    var message: String? = null
    var date: Calendar? = null

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        viewModelScope.launch {
            // Store the pending outgoing message only once it has been acknowledged successfully
            DriverMessageController.ackState.collectLatest { ackState ->
                val (success: Boolean, _) = ackState
                loading.postValue(false)
                // A failed acknowledgment, or one with nothing pending, discards the pending text
                // and time, so no later acknowledgment can store them.
                if (!success || message == null || date == null) {
                    message = null
                    date = null
                    return@collectLatest
                }
                date?.let { MessageController.addOutgoing(message, it) }
                message = null
                date = null
                // Posts the new message count, so observers see a changed value after each stored
                // message.
                successState.postValue(MessageDbHelper.messageCount())
            }
        }
    }

    fun sendMessage(messageNumber: Short, response: String, message: String) {
        // Ignores a send while an earlier one still awaits acknowledgment.
        if (loading.value == true) return
        this.message = message
        date = Calendar.getInstance()
        loading.postValue(true)
        DriverMessageController.sendKnownDriverMessage(messageNumber, response);
    }
}
