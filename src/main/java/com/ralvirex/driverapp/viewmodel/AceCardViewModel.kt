/*
 * Runs the ace card entry screen. On create it attaches to the snackbar controller, posts the
 * snackbar and meter heights, and collects the controller's checkAceCard flow into the loading,
 * canSubmit and success LiveData. Typed input is reduced to digits, and submit is enabled for 1 to
 * 12 of them. OK either starts a check with the current job's booking id or shows an error toast
 * and closes the screen. onNumberChange must have set cardNumber before onOkClicked runs, because
 * the number is read with a non-null assertion.
 */
package com.ralvirex.driverapp.viewmodel

import android.widget.Toast
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.clover.AceCardController
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.SnackbarController
import com.ralvirex.driverapp.listeners.SnackBarListener
import com.ralvirex.driverapp.util.UtilMethods
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import org.koin.core.component.inject

class AceCardViewModel : BaseInjectionViewModel(), SnackBarListener {
    private val aceCardController: AceCardController by inject()

    val snackBarHeight = MutableLiveData<Float>()
    val meterHeight = MutableLiveData<Dp>()
    val loading = MutableLiveData(false)
    val canSubmit = MutableLiveData(false)
    val success = MutableLiveData<Boolean>()

    val cardNumber = MutableLiveData<String>()

    companion object {
        private const val ACE_CARD_NUMBER_LENGTH = 12
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        SnackbarController.attach(this)
        // This seeds the height from the controller's current value; later changes arrive through
        // onHeightChange because this view model registered itself as the listener above.
        snackBarHeight.postValue(SnackbarController.height)

        // A hidden meter yields 0.dp, so observers can always offset by this value without
        // checking visibility.
        meterHeight.postValue(
            if (UtilMethods.isMeterVisible) UtilMethods.getMeterHeightAsDp(
                MainApplication.getContext()
            ) else 0.dp
        )

        this.viewModelScope.launch {
            // Each emitted state sets canSubmit to the opposite of loading. This overrides the
            // length check in onNumberChange: after any non-loading state, submit is enabled
            // whatever the digit count.
            aceCardController.checkAceCard.collectLatest { source ->
                val isLoading = source.state == AceCardController.State.LOADING
                val isSuccessful = source.state == AceCardController.State.SUCCESSFUL

                loading.postValue(isLoading)
                canSubmit.postValue(!isLoading)
                success.postValue(isSuccessful)
            }
        }
    }

    override fun onHeightChange(height: Float) {
        snackBarHeight.postValue(height)
    }

    fun onCloseClicked(requireActivity: FragmentActivity) {
        (requireActivity as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.ACE_CARD_ENTRY)
    }

    fun onNumberChange(
        number: String,
    ) {
        // For example, "12-34 56" becomes "123456", which has length 6, so submit is enabled. An
        // empty result or 13 or more digits disables it.
        val cleanedNumber = number.filter { it.isDigit() }
        canSubmit.postValue((cleanedNumber.length in (1..ACE_CARD_NUMBER_LENGTH)))
        // Unlike the posted canSubmit, this uses setValue, so it updates synchronously and must be
        // called on the main thread.
        cardNumber.value = cleanedNumber
    }

    fun onOkClicked(
        requireActivity: FragmentActivity,
    ) {
        viewModelScope.launch {
            val ralvirexJob = JobController.getJob()
            // A booking id of 0 is treated the same as having no job.
            if (ralvirexJob != null && ralvirexJob.BookingID != 0L) {
                aceCardController.checkAceCard(
                    ralvirexJob.BookingID,
                    cardNumber.value!!,
                )
            } else {
                Toast.makeText(
                    requireActivity,
                    R.string.error_message,
                    Toast.LENGTH_SHORT,
                ).show()
                // After the error toast, the entry screen is removed rather than left open.
                onCloseClicked(requireActivity)
            }
        }
    }

    override fun getScreenName(): () -> String = { "Ace Card" }

    override fun getClassName(): String = javaClass.simpleName
}
