/*
 * Builds the state for a prompt that asks whether to recover a job, and handles the answer. When
 * the screen is created, it reads the current job's challenge progress and flags and asks the
 * incentive controller whether the job is a super job with an image. It then posts a name and
 * image list to LiveData. Yes recovers the job and closes this screen; No only closes it.
 */
package com.ralvirex.driverapp.viewmodel.incentive

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel
import kotlinx.coroutines.launch
import org.koin.core.component.inject

class IncentiveRecoverJobViewModel : BaseInjectionViewModel() {

    private val controller by inject<IncentiveController>()

    /**
     * challengeName is empty when the job has no challenge progress, and images is empty when
     * there are no icon ids.
     */
    data class UIRecoverIncentives(
        val isSuperJob: Boolean,
        val challengeName: String,
        val images: List<String>
    )

    val incentives = MutableLiveData<UIRecoverIncentives>()

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)

        viewModelScope.launch {
            val challengeInfo = JobController.getJob()?.challengeProgress
            val flags = JobController.getJob()?.MiscFlags
            // The first value of the pair says whether the job is a super job; the second is its
            // image.
            val superjob = controller.checkIsSuperJobWithImage(false, null, flags)
            // A super job shows its own image; otherwise one image per challenge icon
            val images = when {
                superjob.first -> listOf(superjob.second)
                // A null here becomes an empty list when the UI state is posted.
                challengeInfo?.iconIds == null -> null
                else -> challengeInfo.iconIds!!.map { controller.getImageForId(it.toInt()) }
            }

            incentives.postValue(
                UIRecoverIncentives(
                    superjob.first,
                    challengeInfo?.challengeName ?: "",
                    images ?: listOf()
                )
            )
        }
    }

    /**
     * The activity must be a MainActivity or the cast throws. The job is recovered before this
     * screen is removed.
     */
    fun onYesClicked(requireActivity: FragmentActivity) {
        (requireActivity as MainActivity).apply {
            recoverJob()
            removeFragment(NavigationViewModel.FragmentDetail.INCENTIVES_RECOVER_JOB)
        }
    }

    fun onNoClicked(requireActivity: FragmentActivity) {
        (requireActivity as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.INCENTIVES_RECOVER_JOB)
    }

    override fun getScreenName(): () -> String = { "Recover Job" }
    override fun getClassName(): String = javaClass.name
}
