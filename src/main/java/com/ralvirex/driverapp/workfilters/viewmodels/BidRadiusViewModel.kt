/*
 * Backs a screen with one toggle for showing bookings outside the bid radius, reading the setting
 * from the controller's flow as LiveData. Confirming a changed value sets loading, asks the
 * controller to apply it, then clears loading and posts a one-shot success or failure event. Going
 * back removes the capabilities fragment and discards the controller's pending changes.
 */
package com.ralvirex.driverapp.workfilters.viewmodels

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData

import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.workfilters.controller.WorkFiltersController
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import com.ralvirex.driverapp.util.post
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BidRadiusViewModel : BaseInjectionViewModel(), KoinComponent {

    override fun getScreenName(): () -> String = { "Bid Radius" }
    override fun getClassName(): String = javaClass.name

    private val controller: WorkFiltersController by inject()
    var onFail = SingleObserverConsumableLiveData<Unit>()
    var onSuccess = SingleObserverConsumableLiveData<Unit>()
    var loading = MutableLiveData<Boolean>()

    /**
     * A getter, so each read calls asLiveData on the flow again rather than reusing one LiveData.
     */
    val showBookingsOutsideBidRadius get() = controller.showBookingsOutsideBidRadiusFlow.asLiveData()

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        loading.postValue(false)
    }

    fun onBackClicked(requireActivity: FragmentActivity) {
        (requireActivity as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.CAPABILITIES)
        controller.resetChanges()
    }

    fun onOkClicked(checked: Boolean) {
        // Returns before any request or loading change when the LiveData's value already equals
        // the requested state.
        if (showBookingsOutsideBidRadius.value == checked) return
        loading.postValue(true)
        controller.showBookingsOutsideBidRadiusChanged(checked) { result ->
            loading.postValue(false)
            when (result) {
                is ApiResponse.Success -> onSuccess.post()
                is ApiResponse.Error -> onFail.post()
                else -> Unit
            }
        }
    }
}
