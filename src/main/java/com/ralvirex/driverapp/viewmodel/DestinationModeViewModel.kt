/*
 * Backs the destination-mode screen, where the driver picks home, a saved address or a searched
 * address and then starts destination mode. onCreate reads an optional perk from saved state,
 * seeds the LiveData, and collects perk-activation flows. onResume and onPause attach and detach
 * the messenger and geo listeners. Typing triggers autocomplete, and suggestions come back through
 * result(). Clicking an address sets selectedEntry, and confirming sends either a perk activation
 * or a messenger command whose id is kept in uuidDestMode. doAfter matches that id to the response
 * and closes the screen on success.
 */
package com.ralvirex.driverapp.viewmodel

import android.app.Activity
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.gps.utils.GeoUtility
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import com.ralvirex.driverapp.controllers.DestinationModeController
import com.ralvirex.driverapp.controllers.LocationController
import com.ralvirex.driverapp.controllers.StatusController
import com.ralvirex.driverapp.controllers.ZonesController
import com.ralvirex.driverapp.fragment.GoogleMainFragment
import com.ralvirex.driverapp.fragment.NoneMainFragment
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.AddressSuggestion
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverapp.util.Connection
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.GeoSubject
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverservice.RalvirexDestination
import com.google.gson.Gson
import java.util.UUID
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.koin.core.component.inject

/**
 * Acts as listener for messenger command responses, autocomplete results and place details, so it
 * only receives them between onResume and onPause.
 */
class DestinationModeViewModel(private val savedStateHandle: SavedStateHandle) : BaseInjectionViewModel(),
                                                                                 RalvirexMessenger.CommandListener,
                                                                                 GeoSubject.AutocompleteListener, GeoSubject.PlacesDetailListener {
    val setCustomDestination = MutableLiveData<WebAPIConnection.RalvirexAddress>()
    val clearSearch = MutableLiveData<Unit>()
    /**
     * Tells the view whether a custom address may be chosen, together with the home address and
     * whether sessions remain.
     */
    val canSetCustomDestination = MutableLiveData<SetDestination>()
    val finishedAddressFromAutoComplete = MutableLiveData<Boolean>()
    val onSearchCleared = MutableLiveData<WebAPIConnection.RalvirexAddress>()
    val resultList = MutableLiveData<ArrayList<AddressSuggestion>>()
    val setUsages = MutableLiveData<Usages>()
    val isFromPerk = MutableLiveData<Boolean>()
    val searchResults = MutableLiveData<List<AddressSuggestion>>()
    val geoResults = MutableLiveData<AddressSuggestion>()
    /**
     * Carries isOnlyHomeAddress whenever onBackPressed reports the back press as handled.
     */
    val onBackPressHandled = SingleObserverConsumableLiveData<Boolean>()
    val perk = MutableLiveData<IncentiveController.PerkActions>()
    val confirmEnabled = MutableLiveData(true)
    val perkActivateError = MutableLiveData<Boolean>()

    private val incentiveController: IncentiveController by inject()
    private val gson: Gson by inject()
    /**
     * Becomes true only after a successful destination-mode response, and then onBackPressed stops
     * intercepting back presses.
     */
    private var isConfirmed = false
    /**
     * When null at confirm time, the home address is used instead of a chosen suggestion.
     */
    private var selectedEntry: AddressSuggestion? = null
    /**
     * Id of the outstanding request; it keys the loading indicator and lets doAfter recognise its
     * own response.
     */
    internal var uuidDestMode: UUID? = null
    /**
     * Read once when the view model is built, with a default settings object when none is stored.
     */
    var settings = DestinationModeController.getDestinationModeSettings() ?: WebAPIConnection.DestinationModeSettings()
    /**
     * Only set in onConfirmedClicked, so dialogs shown via activity?. before a confirm are
     * silently skipped.
     */
    var activity: MainActivity? = null

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // A stored perk switches the screen to perk mode, where confirm stays enabled even with no
        // sessions left.
        val perkRule: IncentiveController.PerkActions? = savedStateHandle["perk_rule"]
        perkRule?.let {
            perk.value = it
            it.onViewPopulated()
        }
        confirmEnabled.postValue(hasUsesLeft() || perkRule != null)
        canSetCustomDestination.postValue(SetDestination(!settings.isOnlyHomeAddress, DestinationModeController.homeAddress, hasUsesLeft()))
        // Must run after perk is assigned, because perk mode skips posting the usage counter.
        setupStartingState()
        viewModelScope.launch {
            // LOADING clears the error flag; ERROR re-posts the custom-destination state and stops
            // the spinner; SUCCESSFUL only stops the spinner and clears the flag.
            incentiveController.activatePerk.collectLatest { value ->
                when (value.state) {
                    IncentiveController.State.LOADING -> perkActivateError.postValue(false)
                    IncentiveController.State.ERROR -> {
                        canSetCustomDestination.postValue(
                                SetDestination(!settings.isOnlyHomeAddress, DestinationModeController.homeAddress, hasUsesLeft()))
                        activity?.stopLoading(uuidDestMode)
                        perkActivateError.postValue(true)
                    }
                    IncentiveController.State.SUCCESSFUL -> {
                        activity?.stopLoading(uuidDestMode)
                        perkActivateError.postValue(false)
                    }
                    else -> {}
                }
            }
        }
        viewModelScope.launch {
            // Any non-empty activation error message is shown as a long toast.
            incentiveController.activatePerkErrorMessage.collectLatest { message ->
                if (!message.isNullOrEmpty()) {
                    Toast.makeText(MainApplication.getContext(), message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        RalvirexMessenger.attach(this)
        // The autocomplete listener is only registered when custom addresses are allowed, and
        // onPause applies the same check when removing it.
        if (!settings.isOnlyHomeAddress) {
            DataStore.getGeoSubject().attach(this as GeoSubject.AutocompleteListener)
        }
        DataStore.getGeoSubject().attach(this as GeoSubject.PlacesDetailListener)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        RalvirexMessenger.remove(this)
        if (!settings.isOnlyHomeAddress) {
            DataStore.getGeoSubject().remove(this as GeoSubject.AutocompleteListener)
        }
        DataStore.getGeoSubject().remove(this as GeoSubject.PlacesDetailListener)
    }

    override fun onCleared() {
        super.onCleared()
        activity = null
    }

    /**
     * For example, a limit of 3 with 3 used gives 0, so no uses are left.
     */
    internal fun hasUsesLeft(): Boolean = (settings.sessionLimit - settings.sessionsUsed) > 0

    private fun setupStartingState() {
        if (perk.value != null) {
            return
        }

        // For example, a limit of 5 with 2 used posts Usages(3, 5, true).
        val usesLeft = settings.sessionLimit - settings.sessionsUsed
        val totalUses = settings.sessionLimit.toInt()
        setUsages.postValue(Usages(usesLeft, totalUses, usesLeft > 0))
    }

    @Suppress("RedundantIf")
    fun onBackPressed(confirmedOrListShowing: Boolean): Boolean {
        // The back press is handled only while nothing is confirmed and the caller reports
        // confirmedOrListShowing; for example, isConfirmed false and true passed gives true.
        val onBackPressed = if (isConfirmed || !confirmedOrListShowing) {
            false
        } else {
            true
        }
        if (onBackPressed) {
            onBackPressHandled.postValue(settings.isOnlyHomeAddress)
        }
        return onBackPressed
    }
    //region Search result
    fun searchTextChanged(text: String) {
        // Every change resets the view to the home address and rebuilds the saved-address list.
        // Autocomplete runs only for non-empty text, and its suggestions arrive later through
        // result(ArrayList, Boolean).
        val hasText = text.isNotEmpty()
        onSearchCleared.postValue(DestinationModeController.homeAddress)
        refineResults()
        if (hasText) {
            finishedAddressFromAutoComplete.postValue(DataStore.getGeoSubject().autocomplete(text, LocationController.location))
        }
    }

    fun onClearClicked() {
        clearSearch.postValue(Unit)
    }

    fun onSetDestinationClicked() {
        // Only when custom addresses are allowed and sessions remain.
        if (!settings.isOnlyHomeAddress && hasUsesLeft()) {
            setCustomDestination.postValue(DestinationModeController.homeAddress)
            refineResults()
        }
    }

    fun onConfirmedClicked(requireActivity: Activity) {
        val selectedEntry = this.selectedEntry
        activity = (requireActivity as MainActivity)
        // The previous request's spinner is stopped before a new request replaces uuidDestMode,
        // and loading then restarts under the current id.
        activity?.stopLoading(uuidDestMode)
        perk.value.let { perk ->
            if (perk != null) {
                perkNetworkCall(selectedEntry, perk)
            } else {
                standardNetworkRequest(selectedEntry, activity!!)
            }
        }
        activity?.startLoading(uuidDestMode)
    }

    /**
     * Builds {"address": {address, latitude, longitude, zone}} as JSON for the perk. The chosen
     * entry's coordinates are converted to milli-arc-seconds. Without a selection the home address
     * fields are used, with "" for each missing value.
     */
    private fun perkNetworkCall(selectedEntry: AddressSuggestion?, perk: IncentiveController.PerkActions) {
        val addressMap = mutableMapOf<String, Any>()
        if (selectedEntry != null) {
            addressMap["address"] = selectedEntry.body
            addressMap["latitude"] = GeoUtility.degreesToMilliArcSeconds(selectedEntry.latitude)
            addressMap["longitude"] = GeoUtility.degreesToMilliArcSeconds(selectedEntry.longitude)
            // A zoneId of 0 means no zone is known, so it is looked up from the point.
            addressMap["zone"] = if (selectedEntry.zoneId == 0) {
                Connection.getZoneContainingPoint(selectedEntry.latitude, selectedEntry.longitude)
            } else {
                selectedEntry.zoneId.toShort()
            }
        } else {
            addressMap["address"] = DestinationModeController.homeAddress?.address ?: ""
            addressMap["latitude"] = DestinationModeController.homeAddress?.latitude ?: ""
            addressMap["longitude"] = DestinationModeController.homeAddress?.longitude ?: ""
            addressMap["zone"] = DestinationModeController.homeAddress?.zone ?: ""

        }
        val data = mutableMapOf<String, Any>()
        data["address"] = addressMap
        val dataToSend = gson.toJson(data)
        perk.setDataToSend(dataToSend)
        viewModelScope.launch {
            // A fresh id is made for each activation attempt; the activatePerk flow collected in
            // onCreate reports how it ends.
            uuidDestMode = UUID.randomUUID()
            incentiveController.activatePerk(perk)
        }
    }

    private fun standardNetworkRequest(selectedEntry: AddressSuggestion?, activity: MainActivity) {
        if (selectedEntry != null) {
            val destination = RalvirexDestination()
            destination.Street = selectedEntry.body
            destination.Latitude = GeoUtility.degreesToMilliArcSeconds(selectedEntry.latitude)
            destination.Longitude = GeoUtility.degreesToMilliArcSeconds(selectedEntry.longitude)
            if (selectedEntry.zoneId == 0) {
                destination.Zone = Connection.getZoneContainingPoint(selectedEntry.latitude, selectedEntry.longitude)
            } else {
                destination.Zone = selectedEntry.zoneId.toShort()
            }
            val status = StatusController.status
            // When the driver's current status zone is a special zone, an error dialog is shown
            // and nothing is sent.
            if (status?.Zone != null && ZonesController.isSpecialZone(status.Zone)) {
                activity.showCustomMessageCloseDialog(R.string.destination_mode_title, R.string.destination_mode_zone_error, null)
            } else {
                // A resolved zone of 0 or below means the point lies in no known zone, so the
                // address is rejected.
                if (destination.Zone > 0) {
                    uuidDestMode = RalvirexMessenger.sendStartDestinationModeToSpecificAddress(destination)
                } else {
                    activity.showCustomMessageCloseDialog(R.string.destination_mode_title, R.string.destination_mode_error_zone, null)
                }
            }
        } else {
            // No selection means destination mode to home.
            uuidDestMode = RalvirexMessenger.sendStartDestinationModeToHome()
        }
    }

    override fun doAfter(responseObject: RalvirexMessenger.ResponseObject): Boolean {
        // Only responses for the current uuidDestMode are handled; returning true marks the
        // response as consumed, and false passes it on.
        if (UtilMethods.isMessage(uuidDestMode, responseObject)) {
            activity?.stopLoading(uuidDestMode)
            uuidDestMode = null
            if (responseObject.isSuccess) {
                isConfirmed = true
                activity?.removeFragment(NavigationViewModel.FragmentDetail.DESTINATION_MODE_DETAIL)
                // Any active break ends when destination mode starts, whether the driver is
                // flagged on break or the status zone equals the long-break zone id.
                if (StatusController.isOnBreak || StatusController.status!!.Zone.toInt() == ApiConfiguration.getDriverSettings().longBreakID) {
                    activity?.finishBreak()
                }
                when (val mainFragment = activity!!.mainFragment) {
                    is NoneMainFragment -> {
                        mainFragment.statusBarFragment?.checkStatus()
                    }
                    is GoogleMainFragment -> {
                        mainFragment.statusBarFragment?.checkStatus()
                    }
                }
            } else {
                if (responseObject.isRetry) {
                    isConfirmed = false
                    // A retry sends again through the retry dialog, and the new id it returns
                    // becomes the one to match.
                    uuidDestMode = activity?.retryDialog(responseObject)
                    activity?.startLoading(uuidDestMode)
                } else {
                    isConfirmed = false
                }
            }
            return true
        } else {
            return false
        }
    }

    override fun result(searchResults: ArrayList<AddressSuggestion>, finished: Boolean) {
        // When a home zone is set (non-zero), suggestions in that zone are dropped; for example,
        // with home zone 12, a zone-12 suggestion is removed and a zone-0 one is kept. Every
        // remaining suggestion is marked as not a favourite.
        val filteredResults = ArrayList(searchResults.filter { DestinationModeController.getHomeZone().toInt() == 0 || it.zoneId != DestinationModeController
                .getHomeZone().toInt() }.map {
            it.setIsFavorite(false)
            it
        })
        this.searchResults.postValue(filteredResults)
    }

    /**
     * Place-details callback; the place becomes the selection only once it carries coordinates.
     */
    override fun result(result: AddressSuggestion) {
        if (result.hasLocation()) {
            selectedEntry = result
            geoResults.postValue(result)
        } else {
            activity?.showCustomMessageCloseDialog(R.string.destination_mode_title, R.string.destination_mode_error_location, null)
        }
    }

    fun onAddressClicked(selection: AddressSuggestion) {
        // The selection is stored even before its location is known, so a confirm could still use
        // it while place details are pending.
        selectedEntry = selection
        if (selection.hasLocation()) {
            geoResults.postValue(selection)
        } else {
            if (selection.isPlace) {
                // The details arrive in result(AddressSuggestion), which posts them to geoResults.
                DataStore.getGeoSubject().getPlaceDetails(selection)
            } else {
                activity?.showCustomMessageCloseDialog(R.string.destination_mode_title, R.string.destination_mode_error_location, null)
            }
        }
    }

    fun onContainerClicked() {
        // Clearing the selection makes the next confirm target home.
        selectedEntry = null
    }

    /**
     * Builds the saved-address list from the controller's destination-mode addresses, skipping
     * null entries. It converts milli-arc-seconds to degrees and uses zone 0 when an address has
     * no zone.
     */
    private fun refineResults() {
        val addresses = ArrayList<AddressSuggestion>()
        DestinationModeController.getDestinationModeAddresses()?.filterNotNull()?.forEach { item ->
            // Addresses in the home zone are left out of the list
            if (DestinationModeController.getHomeZone().toInt() != 0 && item.zone != null && item.zone!!.toInt() == DestinationModeController.getHomeZone().toInt()) {
                return@forEach
            }
            addresses.add(AddressSuggestion(null,
                                            item.address,
                                            GeoUtility.milliArcSecondsToDegrees(item.latitude),
                                            GeoUtility.milliArcSecondsToDegrees(item.longitude),
                                            item.zone?.toInt() ?: 0,
                                            0f,
                                            true,
                                            true, 0))
        }
        resultList.postValue(addresses)
    }
    //endregion

    data class Usages(val usesLeft: Int, val totalUses: Int, val hasUsesLeft: Boolean)
    /**
     * Posted through canSetCustomDestination so the view can enable custom search and show the
     * home address.
     */
    data class SetDestination(val isAllowedCustomAddreass: Boolean, val homeAddress: WebAPIConnection.RalvirexAddress?, val hasUsesLeft: Boolean)


    /**
     * Returns a lambda, not the string itself, so callers invoke it to get the screen name.
     */
    override fun getScreenName(): () -> String = {
        "Destination Mode"
    }

    override fun getClassName(): String = javaClass.name
}
