/*
 * Relays events from injected controllers to the UI as LiveData signals. onCreate starts a
 * collector that posts a signal only when incentives have actually been earned; the view clears it
 * after showing them. Key-up events go to the meter controller, and card-payment clicks post a
 * request for the card number.
 */
package com.ralvirex.driverapp.viewmodel

import android.view.KeyEvent
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import com.ralvirex.driverapp.controllers.MeterDeviceController
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class MainViewModel : BaseInjectionViewModel() {
    override fun getClassName() = ""

    override fun getScreenName(): () -> String = { "" }

    private val meterController: MeterDeviceController by inject()
    internal val incentiveController: IncentiveController by inject()

    val incentivesEarned = MutableLiveData<Unit>()
    val getAceCardNumber = MutableLiveData<Unit>()

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        viewModelScope.launch {
            // collectLatest cancels an unfinished block when a newer emission arrives, so only the
            // newest notification is handled.
            incentiveController.showIncentivesEarned.collectLatest {
                if (incentiveController.incentivesEarned.isEmpty()) return@collectLatest
                incentivesEarned.postValue(Unit)
            }
        }
    }

    fun onShownIncentivesEarned() {
        // Posting null resets the signal once shown.
        incentivesEarned.postValue(null)
    }

    fun onKeyEvent(event: KeyEvent): Boolean {
        // Only ACTION_UP is forwarded, so each press reaches the meter once; other actions return
        // false, leaving the event unconsumed.
        return if (event.action == KeyEvent.ACTION_UP) meterController.onKeyEvent(event.keyCode) else false
    }

    fun onAceCardPaymentsClicked() {
        getAceCardNumber.postValue(Unit)
    }

}
