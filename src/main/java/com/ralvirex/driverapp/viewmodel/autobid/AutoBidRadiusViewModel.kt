/*
 * Lets the user edit the autobid radius and enabled flag of each capability before saving them. On
 * create it subscribes to the controller's config, copies every capability into a local list and
 * publishes it, and it drops the subscription on destroy. Toggles change that local list in place
 * and publish it again. Save checks each distance with the controller and stops at the first bad
 * one with an error event. Otherwise it hands the list to the controller and closes the screen
 * once saving completes.
 */
package com.ralvirex.driverapp.viewmodel.autobid

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.controllers.AutobidController
import com.ralvirex.driverapp.data.responce.AutobidConfigResponse
import com.ralvirex.driverapp.data.responce.CapabilityConfigurationModel
import com.ralvirex.driverapp.data.responce.DistanceModel
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.NavigationViewModel
import java.math.RoundingMode
import java.text.DecimalFormat

class AutoBidRadiusViewModel: ViewModel(), DefaultLifecycleObserver {
    private var contextProvider: ContextProvider? = null
    val capabilityLiveData = MutableLiveData<List<Pair<String, CapabilityConfigurationModel>>>()
    val distanceErrorLiveData = MutableLiveData<DistanceErrorUI>()
    val loadingLiveData = AutobidController.loadingLiveData
    val topPadding = MutableLiveData<Int>()
    private var items: List<Pair<String, CapabilityConfigurationModel>>? = null

    // Copies each capability so that local edits do not change the controller's config
    private val configObserve: (AutobidConfigResponse) -> Unit = { configResponse ->
        val list = configResponse.radiiPerCapability.entries.map { entry ->
            val capabilityConfig = CapabilityConfigurationModel(
                name = entry.value.name,
                distance = DistanceModel(
                    type = entry.value.distance.type,
                    units = entry.value.distance.units
                ),
                enabled = entry.value.enabled
            )
            entry.key to capabilityConfig
        }
        items = list
        capabilityLiveData.postValue(items)
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)

        AutobidController.apply {
            // observeForever is not tied to a lifecycle owner, so only the matching removeObserver
            // in onDestroy stops callbacks after the screen goes away.
            configLiveData.observeForever(configObserve)
        }

        // Padding is posted only if setContext supplied a provider before onCreate and the meter
        // is showing. It is the meter height plus 30 dp.
        contextProvider?.let { contextProvider ->
            if (UtilMethods.isMeterVisible) {
                val meterHeight = UtilMethods.getMeterHeight(contextProvider.context)
                topPadding.postValue(meterHeight + UtilMethods.dpToPx(30))
            }
        }


    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        AutobidController.apply {
            configLiveData.removeObserver(configObserve)
        }
    }

    data class DistanceErrorUI(var state: AutobidController.DistanceError,val itemId: String, val max: String)

    fun setContext(contextProvider: ContextProvider?) {
        this.contextProvider = contextProvider
    }

    fun onBackClicked(mainActivity: MainActivity) {
        UtilMethods.closeSoftKeyboard(mainActivity)
        mainActivity.removeFragment(NavigationViewModel.FragmentDetail.AUTO_BID_RADIUS,true)
    }

    fun onCapabilityEnabledClicked(enabled: Boolean, id: String) {
        val model = items?.firstOrNull { it.first == id }?.second
        model?.enabled = enabled
        // A config must have arrived before this is called, because items!! throws while the list
        // is still null. An unknown id just publishes the list unchanged.
        capabilityLiveData.postValue(items!!)
    }

    fun onSaveClicked(activity: MainActivity, caps: List<Pair<String, CapabilityConfigurationModel>>) {
        // The return inside the lambda leaves onSaveClicked itself, so the first invalid distance
        // aborts the whole save and nothing reaches the controller.
        caps.map {
            val status = textValidator(it.second.distance.units.toString(), it.first)
            if (!status){
                return
            }
        }
        this.items = caps
        AutobidController.saveCapability(items) {
            activity.removeFragment(NavigationViewModel.FragmentDetail.AUTO_BID_RADIUS,true)
        }
    }

    private fun textValidator(text: String, name: String ): Boolean {
        val error = AutobidController.DistanceError.NONE
        // The max shown in an error is the controller's maximum radius rounded down to two
        // decimals, so 12.349 becomes 12.34. It is 0.0 when no settings are loaded.
        val distanceErrorUI = DistanceErrorUI(error, name, roundOffDecimal(AutobidController.settingsLiveData.value?.maxRadius?.units, false).toString())
        // Only TOO_FARE and TOO_CLOSE fail. Any other state that isValidDistance returns counts as
        // valid but stores nothing.
        when (val state = AutobidController.isValidDistance(text)) {
            AutobidController.DistanceError.TOO_FARE, AutobidController.DistanceError.TOO_CLOSE -> {
                distanceErrorUI.state = state
                distanceErrorLiveData.postValue(distanceErrorUI)
                return false
            }
            AutobidController.DistanceError.NONE -> {
                val value =
                    text.toDoubleOrNull() ?: AutobidController.settingsLiveData.value?.maxRadius?.units
                    ?: 0.0
                items?.firstOrNull { it.first == name }?.second?.distance?.units = value
            }
            else -> {}
        }
        return true
    }

    /**
     * Rounds to at most two decimals, up when ceil is true and down otherwise, so 3.141 gives 3.15
     * or 3.14. A null number gives 0.0.
     */
    private fun roundOffDecimal(number: Double?, ceil: Boolean): Double {
        return if (number == null) 0.0 else {
            val decimalFormat = DecimalFormat("#.##")
            decimalFormat.roundingMode = if (ceil) RoundingMode.CEILING else RoundingMode.FLOOR

            // DecimalFormat uses the default locale's separator. Where that separator is a comma,
            // the text does not parse and the unrounded number is returned.
            decimalFormat.format(number).toDoubleOrNull() ?: number
        }
    }
}
