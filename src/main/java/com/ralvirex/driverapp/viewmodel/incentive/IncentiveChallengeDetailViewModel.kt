/*
 * Shows one challenge, chosen by the Int id stored in the SavedStateHandle under ID, and a panel
 * for its reward's details. onCreate collects the controller's challenges flow. On each emission
 * it finds the matching challenge, fills in the formatted bonus amount of its perk and posts the
 * challenge. The reward-details actions post to showConditions, copying perk fields to open the
 * panel and posting an empty hidden state to close it.
 */
package com.ralvirex.driverapp.viewmodel.incentive

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import com.ralvirex.driverapp.businesslogic.incentives.models.Condition
import com.ralvirex.driverapp.controllers.AnalyticsController
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class IncentiveChallengeDetailViewModel(private val savedStateHandle: SavedStateHandle) : BaseInjectionViewModel() {
    companion object {
        /**
         * Key under which the opener stores the challenge id to show.
         */
        const val ID = "ID"
    }

    private val controller: IncentiveController by inject()

    val challenge = MutableLiveData<IncentiveController.Challenge>()
    val showConditions = MutableLiveData<ShowConditions>()

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)

        viewModelScope.launch {
            // With collectLatest, a newer emission cancels work on the previous one. An emission
            // with no data, or without the requested id, posts nothing, so the last posted
            // challenge stays.
            controller.challenges.collectLatest { resource ->
                resource.data?.let { challenges ->
                    challenges.firstOrNull { it.id == savedStateHandle.get<Int>(ID) }?.let { challenge ->
                        challenge.perk?.bonusAmount?.let { bonusAmount ->
                            challenge.perk?.bonusAmountFormatted = DataStore.getCurrencyString(bonusAmount)
                        }
                        // The qualified this is needed because the lambda parameter challenge
                        // hides the LiveData property of the same name.
                        this@IncentiveChallengeDetailViewModel.challenge.postValue(challenge)
                    }
                }
            }
        }
    }

    fun onRewardDetailsClicked() {
        event("OpenRewardsDetails")
        // Reads the challenge posted so far, so a tap before any challenge has arrived, or on a
        // challenge with no perk, opens nothing.
        challenge.value?.let { c ->
            c.perk?.let { p ->
                showConditions.postValue(ShowConditions(true, p.conditions, p.name, p.description, p.fullImagePath))
            }
        }
    }

    fun onCloseRewardDetailsClicked() {
        event("CloseRewardsDetails")
        showConditions.postValue(ShowConditions(false, null, null, null, null))
    }

    fun onBackClicked(activity: Activity) {
        analyticsController.logAction(this, AnalyticsController.ACTION.BACK)
        (activity as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.CHALLENGE_DETAIL, true)
    }

    override fun getScreenName(): () -> String = { "Challenge Detail" }

    override fun getClassName(): String = this.javaClass.simpleName

    /**
     * A show of false carries null fields, so observers should check show before reading the rest.
     */
    data class ShowConditions(val show: Boolean, val conditions: List<Condition>?, val perkName: String?, val perkDesc: String?, val fullImagePath: String?)
}
