/*
 * Holds an editable list of capabilities, each optionally tagged with a colour, and sends it to
 * the server. Setting availableCapabilities or workFilter rebuilds the list, but only once both
 * are non-null. The rebuild stores a saved copy in capabilities and publishes a working copy on
 * capabilitiesFlow. Swaps and colour changes touch only the flow; a successful send copies the
 * flow into capabilities, and resetChanges restores the flow from it.
 */
package com.ralvirex.driverapp.businesslogic.workfilters.controller

import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.workfilters.models.CapabilitiesModel
import com.ralvirex.driverapp.businesslogic.workfilters.models.ColourModel
import com.ralvirex.driverapp.businesslogic.workfilters.models.WorkFilter
import com.ralvirex.driverapp.businesslogic.workfilters.services.PutWorkFilters
import kotlinx.coroutines.flow.MutableStateFlow

class WorkFiltersController {
    var availableCapabilities: List<CapabilitiesModel>? = null
        set(value) {
            field = value
            updateCapabilitiesList()
        }

    var workFilter: WorkFilter? = null
        set(value) {
            field = value
            updateCapabilitiesList()
            // A null filter leaves the toggle flow at its previous value.
            value?.let { showBookingsOutsideBidRadiusFlow.tryEmit(it.showBookingsOutsideBidRadius) }
        }

    var capabilitiesFlow: MutableStateFlow<MutableList<CapabilitiesModel>> = MutableStateFlow(mutableListOf())
    var showBookingsOutsideBidRadiusFlow: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * Last saved snapshot of the list: resetChanges reads it, and it is replaced by a rebuild or
     * by a successful send.
     */
    var capabilities = mutableListOf<CapabilitiesModel>()


    fun sendWorkFilters(onComplete: (ApiResponse<String>) -> Unit) {
        // Only coloured entries are sent, so uncoloured ones never reach the server.
        val body = capabilitiesFlow.value.filter { it.colour != null }
        val showBookingsOutsideBidRadius = workFilter?.showBookingsOutsideBidRadius ?: false
        PutWorkFilters().perform(body, showBookingsOutsideBidRadius) { response ->
            if (response is ApiResponse.Success) {
                // The snapshot is read from the flow when the response arrives, so edits made
                // while the request was pending are saved as well.
                capabilities = capabilitiesFlow.value.toMutableList()
            }
            onComplete(response)
        }
    }


    fun showBookingsOutsideBidRadiusChanged(checked: Boolean, onComplete: (ApiResponse<String>) -> Unit) {
        val body = capabilitiesFlow.value.filter { it.colour != null }
        PutWorkFilters().perform(body, checked) { response ->
            if (response is ApiResponse.Success) {
                // Applied only on success, so a failed request leaves the stored toggle and its
                // flow unchanged.
                workFilter?.showBookingsOutsideBidRadius = checked
                showBookingsOutsideBidRadiusFlow.tryEmit(checked)
            }
            onComplete(response)
        }
    }

    fun resetChanges() {
        capabilitiesFlow.tryEmit(capabilities.toMutableList())
    }

    fun swapCapabilitiesOrder(oldPosition: Int, newPosition: Int) {
        // Reorders the current list in place without emitting a new value, so StateFlow collectors
        // are not notified.
        capabilitiesFlow.value.swap(oldPosition, newPosition)
    }

    /**
     * Builds a fresh instance rather than mutating, because the snapshot shares entry objects with
     * the flow list.
     */
    fun cloneCapabilityModel(capabilitiesModel: CapabilitiesModel, colourModel: ColourModel?): CapabilitiesModel {
        val model = CapabilitiesModel()
        model.colour = colourModel
        model.name = capabilitiesModel.name
        model.code = capabilitiesModel.code
        return model
    }

    fun changeColorForCapability(colourModel: ColourModel?, model: CapabilitiesModel) {
        var duplicateCapability: CapabilitiesModel? = null
        colourModel?.let {
            // A null colour skips the search, so clearing a colour never triggers a swap.
            duplicateCapability = capabilitiesFlow.value.firstOrNull { it.colour == colourModel }
        }
        if (duplicateCapability != null) {
            // The colour is already in use: the two capabilities swap colours
            val oldColour = model.colour
            // For example, if A is red and B is blue, giving A blue finds B, and the result is A
            // blue and B red.
            capabilitiesFlow.tryEmit(capabilitiesFlow.value.map {
                when (it.code) {
                    model.code -> {
                        cloneCapabilityModel(it, duplicateCapability?.colour)
                    }

                    duplicateCapability?.code -> {
                        cloneCapabilityModel(duplicateCapability!!, oldColour)
                    }

                    else -> it
                }
            }.toMutableList())
        } else {
            capabilitiesFlow.tryEmit(capabilitiesFlow.value.map {
                if (model.code == it.code) {
                    cloneCapabilityModel(it, colourModel)
                } else it
            }.toMutableList())
        }

    }

    private fun updateCapabilitiesList() {
        availableCapabilities ?: return
        val filters = workFilter ?: return
        // Entries from the filter keep their order; available ones missing from it are appended,
        // and existing entries take their names from the available list.
        val allCapabilities = filters.capabilities!!.toMutableList()
        availableCapabilities!!.forEach { availableCapability ->
            val existingEntry = allCapabilities.firstOrNull { it.code == availableCapability.code }
            if (existingEntry == null) {
                allCapabilities.add(availableCapability)
            } else {
                existingEntry.name = availableCapability.name
            }
        }
        // The snapshot and the flow get separate lists, so reordering the flow does not reorder
        // the snapshot.
        capabilities = allCapabilities.toMutableList()
        capabilitiesFlow.tryEmit(allCapabilities)
    }
}

fun <T> MutableList<T>.swap(i: Int, j: Int) {
    if (i == j) return
    // set returns the old value at j, so for [a, b] with swap(0, 1), set(1, a) returns b, then
    // index 0 becomes b.
    this[i] = this.set(j, this[i])
}
