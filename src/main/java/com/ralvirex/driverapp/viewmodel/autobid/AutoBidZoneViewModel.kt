/*
 * Keeps the driver's preferred auto-bid zones for an editing screen. Two forever-observers on
 * AutobidController store the zone list, minus excluded zones, and the preferred zone numbers in
 * private fields. Once both exist, updateList merges them into UIAutoBidZone rows. Clicks toggle
 * numbers in the local preferred list, and saving hands that list to the controller, which closes
 * the screen through a callback.
 */
package com.ralvirex.driverapp.viewmodel.autobid

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.controllers.AutobidController
import com.ralvirex.driverapp.data.responce.AutobidConfigResponse
import com.ralvirex.driverapp.data.responce.AutobidZone
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.NavigationViewModel

class AutoBidZoneViewModel : ViewModel(), DefaultLifecycleObserver {

    /**
     * Rows posted by updateList, each pairing a zone with whether its number is in preferredZones.
     */
    val zonesLiveData = MutableLiveData<List<UIAutoBidZone>>()
    /**
     * Taken from the controller rather than owned here, so it reflects the controller's own
     * loading state.
     */
    val loadingLiveData = AutobidController.loadingLiveData
    /**
     * Posted only in onCreate, and only when the meter is visible and a context provider was set.
     */
    val topPadding = MutableLiveData<Int>()

    private var zonesList: List<AutobidZone>? = null
    /**
     * Local edits live here until saved; every config update from the controller replaces the
     * whole list, dropping unsaved toggles.
     */
    private var preferredZones: MutableList<Short>? = null
    private var contextProvider: ContextProvider? = null

    data class UIAutoBidZone(val zone: AutobidZone, var enabled: Boolean)

    // The controller outlives this view model, so both observers are removed in onCleared.
    private val zonesObserver: Observer<List<AutobidZone>>
    private val configObserver: Observer<AutobidConfigResponse>

    init {
        /**
         * Zones marked excluded are dropped before storage, so they never get a row or a toggle.
         */
        zonesObserver = Observer { zonesList ->
            this.zonesList = zonesList
                .filter { !it.excluded }

            updateList()
        }
        AutobidController.zonesLiveData.observeForever(zonesObserver)

        configObserver = Observer {
            // Copied into a mutable list so onZoneClicked can add and remove numbers.
            preferredZones = it.preferredZones.toMutableList()
            updateList()
        }
        AutobidController.configLiveData.observeForever(configObserver)
    }

    override fun onCleared() {
        super.onCleared()
        AutobidController.zonesLiveData.removeObserver(zonesObserver)
        AutobidController.configLiveData.removeObserver(configObserver)
    }

    private fun updateList() {
        // the list is only built once both the zones and the preferred zones have arrived
        if (zonesList == null) return
        if (preferredZones == null) return

        // Example: zones 1, 2 and 3 with preferred [2] yield rows (1, false), (2, true) and (3,
        // false), in the zones' order.
        val list = mutableListOf<UIAutoBidZone>()

        zonesList?.forEach { zone ->
            list.add(UIAutoBidZone(zone, preferredZones?.contains(zone.number) ?: false))
        }

        // postValue hands the list to the main thread later; if several posts happen before it
        // runs, only the last is delivered.
        zonesLiveData.postValue(list)
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)

        // Re-posts the rows when the screen is created, in case both sources arrived earlier.
        updateList()

        // setContext must be called before onCreate runs, or the padding is never posted.
        if (contextProvider == null) return

        if (UtilMethods.isMeterVisible) {
            val meterHeight = UtilMethods.getMeterHeight(contextProvider!!.context)
            // Adds 30 dp, in pixels, to the meter height.
            topPadding.postValue(meterHeight + UtilMethods.dpToPx(30))
        }
    }

    /**
     * Stores the provider whose context onCreate uses to measure the meter.
     */
    fun setContext(contextProvider: ContextProvider?) {
        this.contextProvider = contextProvider
    }

    fun onBackClicked(mainActivity: MainActivity) {
        UtilMethods.closeSoftKeyboard(mainActivity)
        mainActivity.removeFragment(NavigationViewModel.FragmentDetail.AUTO_BID_ZONE, true)
    }

    /**
     * A number already in the list is removed and an absent one is appended, then the rows are
     * rebuilt.
     */
    fun onZoneClicked(zone: AutobidZone) {
        if (preferredZones == null) {
            preferredZones = mutableListOf(zone.number)
        }


        if (preferredZones?.contains(zone.number) == true) {
            preferredZones?.remove(zone.number)
        } else {
            preferredZones?.add(zone.number)
        }

        updateList()
    }

    /**
     * Sends the current local list, which is null if no config arrived and no zone was clicked;
     * the screen closes only when the controller invokes the callback.
     */
    fun onSaveClicked(activity: MainActivity) {
        AutobidController.saveZones(preferredZones) {
            activity.removeFragment(NavigationViewModel.FragmentDetail.AUTO_BID_ZONE, true)
        }
    }
}
