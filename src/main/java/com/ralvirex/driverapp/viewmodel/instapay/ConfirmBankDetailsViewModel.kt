/*
 * Backs the screen where a driver confirms bank details before they are submitted for InstaPay.
 * onCreate fills the displayed fields from Configuration.driverDetails and starts collecting the
 * controller's submission state into the loading and error flags. A successful submission triggers
 * a driver-details request, and that reply, matched by uuid in doAfter, is what signals
 * completion. The class listens for web replies only between onResume and onPause, and for
 * snackbar height changes from onCreate until onCleared.
 */
package com.ralvirex.driverapp.viewmodel.instapay

import android.app.Activity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.instapay.InstaPayController
import com.ralvirex.driverapp.controllers.SnackbarController
import com.ralvirex.driverapp.listeners.SnackBarListener
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.PaymentUtility
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import java.util.UUID

class ConfirmBankDetailsViewModel(private val savedStateHandle: SavedStateHandle) : BaseInjectionViewModel(),
    WebAPIConnection.CommandListener, SnackBarListener {

    /**
     * Null until a submission succeeds; it then holds the uuid of the follow-up driver-details
     * request that doAfter waits for.
     */
    internal var driverDetailsUuid: UUID? = null
    val name = MutableLiveData<String>()
    val lastName = MutableLiveData<String>()
    val sortCode = MutableLiveData<String>()
    val accountNumber = MutableLiveData<String>()

    val loading = MutableLiveData<Boolean>()
    val error = MutableLiveData<Boolean>()
    val success = MutableLiveData<Unit>()

    val finishedSubmittingDetails = MutableLiveData<Unit>()

    /**
     * Kept in dp and updated through onHeightChange, so the layout can leave room for the
     * snackbar.
     */
    val snackBarHeight = MutableLiveData(0F)
    private val controller: InstaPayController by inject()

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        // The account number LiveData is handed to PaymentUtility instead of being set here.
        PaymentUtility.getAsteriskedAccountNumber(accountNumber)

        Configuration.driverDetails?.let {
            // An empty or null instapayFirstName falls back to the forename, and the surname works
            // the same way.
            val firstName = if (it.instapayFirstName.isNullOrEmpty()) it.forename else it.instapayFirstName
            val surname = if (it.instapaySurname.isNullOrEmpty()) it.surname else it.instapaySurname
            name.postValue(firstName)
            lastName.postValue(surname)
            sortCode.postValue(it.sortCode)
        }

        // collectLatest drops the handling of an older state when a newer one arrives, and the
        // collection runs until viewModelScope is cancelled.
        viewModelScope.launch {
            controller.submitAccountDetails.collectLatest {
                when(it.state) {
                    InstaPayController.State.LOADING -> {
                        loading.postValue(true)
                        error.postValue(false)
                    }
                    InstaPayController.State.ERROR -> {
                        loading.postValue(false)
                        error.postValue(true)
                    }
                    // Loading is not cleared here; it stays true until doAfter receives the
                    // driver-details reply.
                    InstaPayController.State.SUCCESSFUL -> {
                        driverDetailsUuid = WebAPIConnection.getDriverDetails(null)
                    }
                }
            }
        }

        // Paired with the remove call in onCleared, and the current height is posted at once so
        // the first layout does not wait for a change.
        SnackbarController.attach(this)
        snackBarHeight.postValue(UtilMethods.pxToDp(SnackbarController.height))
    }

    override fun onCleared() {
        super.onCleared()
        SnackbarController.remove(this)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // Attached only while resumed, so a reply that arrives while the screen is paused never
        // reaches doAfter.
        WebAPIConnection.attach(this)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        WebAPIConnection.remove(this)
    }

    /**
     * Returning true marks only the awaited driver-details reply as handled here; any other reply
     * returns false.
     */
    override fun doAfter(responseObject: WebAPIConnection.ResponseObject): Boolean {
        if (responseObject?.uuid == driverDetailsUuid) {
            loading.postValue(false)
            error.postValue(false)
            finishedSubmittingDetails.postValue(Unit)
            return true
        }
        return false
    }

    override fun onHeightChange(height: Float) = snackBarHeight.postValue(UtilMethods.pxToDp(height))
    override fun getClassName(): String = "ConfirmBankDetailsViewModel"
    override fun getScreenName(): () -> String = { "Confirm Bank Details" }

    fun onFinished(activity: Activity) {
        // Only a stored true shows the enabled screen. Null or false skip it, and both bank detail
        // screens are removed in every case.
        val instapaySelected: Boolean? = savedStateHandle[INSTAPAY_SELECTED]
        if (instapaySelected == true) {
            (activity as MainActivity).showFragment(FragmentDetail.INSTAPAY_ENABLED)
        }

        (activity as MainActivity).apply {
            removeFragment(FragmentDetail.INSTAPAY_CONFIRM_BANK_ACCOUNT_DETAILS)
            removeFragment(FragmentDetail.BANK_ACCOUNT_DETAILS)
        }
    }

    fun onBackClicked(activity: Activity) {
        event("GoBack")
        (activity as MainActivity).removeFragment(
            FragmentDetail.INSTAPAY_CONFIRM_BANK_ACCOUNT_DETAILS
        )
    }

    fun onConfirmClicked() {
        event("Continue")
        // The flag is set before the submission starts. Its progress comes back through
        // submitAccountDetails, which is collected in onCreate.
        SettingsController.shownInstaPayIntro = true

        viewModelScope.launch {
            val firstName = Configuration.driverDetails.forename
            val surname = Configuration.driverDetails.surname
            val sortCode = Configuration.driverDetails.sortCode
            val accountNumber = Configuration.driverDetails.accountNo

            controller.onSubmitBankAccountDetails(firstName, surname, sortCode, accountNumber)
        }
    }

    companion object {
        /**
         * Key under which the saved state records whether InstaPay was selected, read in
         * onFinished.
         */
        const val INSTAPAY_SELECTED = "INSTAPAY_SELECTED"
    }
}
