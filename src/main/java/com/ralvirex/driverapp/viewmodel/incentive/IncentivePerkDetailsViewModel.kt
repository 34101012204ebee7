/*
 * Shows one incentive perk, chosen by an ID from saved state, and lets the driver activate it by
 * swiping. On create, one collector finds the matching perk action in the controller's perks
 * stream. It formats the bonus, keeps only described conditions, posts the perk and stores the
 * action. A second collector tracks that action's canActivate flow to drive swipeEnabled.
 * activatePerk works only after the first collector has stored an action. It then follows the
 * controller's activation state and error message and asks the controller to activate.
 */
package com.ralvirex.driverapp.viewmodel.incentive

import android.app.Activity
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import com.ralvirex.driverapp.businesslogic.incentives.models.IncentivePerk
import com.ralvirex.driverapp.controllers.AnalyticsController
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import org.koin.core.component.inject

class IncentivePerkDetailsViewModel(private val savedStateHandle: SavedStateHandle): BaseInjectionViewModel() {

    /**
     * Falls back to an empty string when no ID was saved, and both lookups below compare against
     * it unchanged.
     */
    val id: String get() = savedStateHandle[ID] ?: ""

    private val controller : IncentiveController by inject()
    var perkAction: IncentiveController.PerkActions? = null

    val perk = MutableLiveData<IncentivePerk>()
    val swipeEnabled = MutableLiveData<Boolean>()

    val loading = MutableLiveData(false)
    val onPerkActivated = MutableLiveData<Unit>()
    val error = MutableLiveData(false)

    companion object {
        const val ID = "ID"
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        viewModelScope.launch {
            // mapNotNull skips emissions whose data is null or holds no matching perk, so the last
            // posted perk stays on screen.
            controller.perks.mapNotNull { it.data?.find{ perk -> perk.perk?.id == id } }.collectLatest {
                it.perk?.bonusAmount?.let { bonus ->
                    it.perk?.bonusAmountFormatted = DataStore.getCurrencyString(bonus)
                }
                perk.postValue(it.perk)
                // perkAction is only set once a previous emission has been handled
                if (perkAction == null) {
                    // This runs only for the first matching emission.
                    it.onViewPopulated()
                }
                // Replaces the conditions with only those whose description is neither null nor
                // empty.
                it.perk?.conditions?.filter {
                    !it.description.isNullOrEmpty()
                }?.let { filtered ->
                    it.perk?.conditions = filtered
                }
                perkAction = it
                // This takes the current canActivate value on every emission, while the collector
                // at 64 reacts to later changes.
                swipeEnabled.postValue(it.canActivate.value)
            }
        }
        viewModelScope.launch {
            // first() waits for the first match and then follows only that action's canActivate,
            // even if later emissions bring a different action.
            controller.perks.mapNotNull { it.data?.find { it.perk?.id == id } }.first().canActivate.collectLatest {
                swipeEnabled.postValue(it)
            }
        }
    }

    fun onBackClicked(activity: Activity) {
        analyticsController.logAction(this, AnalyticsController.ACTION.BACK)
        (activity as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.PERKS_DETAIL, true)
    }

    fun removeFragment(activity: Activity) {
        (activity as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.PERKS_DETAIL)
    }

    fun activatePerk() {
        event("UseReward")

        val action = perkAction
        // The method does nothing when no perk has loaded yet or onPerkSwiped returns false.
        if (action == null || !action.onPerkSwiped()) return
        viewModelScope.launch {
            // Each successful call starts new collectors, and they are launched before the
            // activation request below.
            controller.activatePerk.collectLatest {
                when (it.state) {
                    IncentiveController.State.LOADING -> {
                        loading.postValue(true)
                        error.postValue(false)
                    }
                    IncentiveController.State.ERROR -> {
                        loading.postValue(false)
                        error.postValue(true)
                    }
                    IncentiveController.State.SUCCESSFUL -> {
                        error.postValue(false)
                        loading.postValue(false)
                        // Posting Unit acts as a one-shot signal for observers.
                        onPerkActivated.postValue(Unit)
                    }
                    else -> {}
                }
            }
        }
        viewModelScope.launch {
            controller.activatePerkErrorMessage.collectLatest { message ->
                if (!message.isNullOrEmpty()) {
                    // The toast uses the application context, so it does not depend on any
                    // fragment.
                    Toast.makeText(MainApplication.getContext(), message, Toast.LENGTH_LONG).show()
                }
            }
        }
        viewModelScope.launch {
            // The action stored by the perks collector is passed as the perk to activate.
            controller.activatePerk(action)
        }
    }

    override fun getScreenName(): () -> String = { "Reward Detail" }

    override fun getClassName(): String = javaClass.name
}
