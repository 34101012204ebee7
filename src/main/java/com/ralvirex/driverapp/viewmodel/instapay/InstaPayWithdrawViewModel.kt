/*
 * Drives the InstaPay withdraw screen by turning controller flows and user input into LiveData for
 * the UI. On create it starts collectors on the controller's fees, withdraw and details flows,
 * then requests the details and attaches to the snackbar controller. onAmountChanged clamps the
 * typed amount so that amount plus fee stays within the available balance. onWithdraw sends that
 * total, and canWithdraw blocks repeat requests until an ERROR emission clears it. screenState
 * switches between MAIN, INFO and COMPLETE.
 */
package com.ralvirex.driverapp.viewmodel.instapay

import android.app.Activity
import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.driversheets.controller.DriverSheetsController
import com.ralvirex.driverapp.businesslogic.instapay.InstaPayController
import com.ralvirex.driverapp.businesslogic.instapay.models.CanWithdrawResponse
import com.ralvirex.driverapp.controllers.SnackbarController
import com.ralvirex.driverapp.listeners.SnackBarListener
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.PaymentUtility
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.koin.core.component.inject

/** ViewModel Class for the InstaPay Withdraw screen */
class InstaPayWithdrawViewModel :
    BaseInjectionViewModel(), SnackBarListener {

    private val controller: InstaPayController by inject()
    private val driverSheetController: DriverSheetsController by inject()

    /**
     * fee is already formatted for display. isFeeFree is true when today's English weekday name
     * matches the lowercased name of day.
     */
    data class UIFee(val fee: String, val day: CanWithdrawResponse.Days?, val isFeeFree: Boolean)
    /**
     * message is set only for the fee error on a successful withdraw; every other posting leaves
     * it null.
     */
    data class UIError(val isError: Boolean, @StringRes val message: Int? = null)

    /* data fields */
    val availableToWithdraw = MutableLiveData<String>()
    val withdrawalLimit = MutableLiveData<String>()
    val maxWithdrawPerDay = MutableLiveData<String>()
    val accountNumber = MutableLiveData<String>()

    val amountEntered = MutableLiveData<TextFieldValue>()
    val amountWithFeeEntered = MutableLiveData<TextFieldValue>()

    /* flags */
    val loadingWithdraw = MutableLiveData<Boolean>()
    val success = MutableLiveData<Unit>()
    val withdrawError = MutableLiveData<UIError>()
    val screenState = MutableLiveData<SCREEN>()
    val loadingDetails = MutableLiveData<Boolean>(true)
    val isRevolutAccount = MutableLiveData<Boolean>(false)
    val snackBarHeight = MutableLiveData<Float>(0f)
    val withdrawEnabled = MutableLiveData<Boolean>(false)

    val fees = MutableLiveData<UIFee>()

    /**
     * Digits-only amount set by onAmountChanged, after clamping against the available balance and
     * the fee.
     */
    private var amount: Long = 0
    /**
     * Raw fee from the latest fees emission, 0 when absent; it is added to amount in both the
     * clamp check and the withdraw request.
     */
    private var unformattedFeeAmount = 0L


    /**
     * Set false when a withdraw is launched and set back to true only by an ERROR state, so after
     * a success further taps do nothing.
     */
    private var canWithdraw = true

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        isRevolutAccount.postValue(Configuration.driverDetails.isInstapayConfigured())

        PaymentUtility.getAsteriskedAccountNumber(accountNumber)

        /* set up collectors */
        viewModelScope.launch {
            controller.fees.collectLatest {
                it?.apply {
                    // Locale.ENGLISH keeps the weekday name independent of the device language. On
                    // a Friday "EEEE" gives "Friday", which becomes "friday" and matches only if
                    // feeFreeDay's name lowercases to "friday". A null feeFreeDay gives false.
                    val day = SimpleDateFormat("EEEE", Locale.ENGLISH).format(
                        Calendar.getInstance().time).lowercase(Locale.ENGLISH) ==
                            feeFreeDay?.name?.lowercase(Locale.ENGLISH)

                    val feeAmount = currentWithdrawalFee?.let {
                        DataStore.getCurrencyString(it.toLong())
                    } ?: "0"

                    // amountWithFeeEntered is not recomputed here, so a new fee shows in the total
                    // only at the next onAmountChanged.
                    unformattedFeeAmount = currentWithdrawalFee?.toLong() ?: 0L

                    fees.postValue(
                        UIFee(
                            feeAmount,
                            feeFreeDay,
                            day
                        ))
                }
            }
        }



        viewModelScope.launch {
            controller.withdraw.collectLatest {
                when (it.state) {
                    InstaPayController.State.LOADING -> {
                        loadingWithdraw.postValue(true)
                        withdrawError.postValue(UIError(false))
                    }
                    InstaPayController.State.ERROR -> {
                        // Re-opens onWithdraw so the driver can retry after a failure.
                        canWithdraw = true
                        loadingWithdraw.postValue(false)
                        withdrawError.postValue(UIError(true))
                    }
                    InstaPayController.State.SUCCESSFUL -> {
                        // A fee error still ends on the COMPLETE screen, but with the fee error
                        // message shown.
                        if(it.data?.feeError == true) {
                            withdrawError.postValue(UIError(true, R.string.insta_pay_fee_error))
                        } else {
                            withdrawError.postValue(UIError(false))
                        }
                        loadingWithdraw.postValue(false)
                        screenState.postValue(SCREEN.COMPLETE)
                        // After a successful withdraw the balance is refetched and payment
                        // observers are notified so other screens update.
                        driverSheetController.getBalance()
                        DataStore.getPaymentSubject().notifyState()
                    }
                    else -> { }
                }
            }
        }

        screenState.postValue(SCREEN.MAIN)

        viewModelScope.launch {
            controller.instaPayDetails.collectLatest {
                // Loading ends on any emission, even one without data, so the screen never waits
                // on a failed details load.
                loadingDetails.postValue(false)
                it.data?.let { details ->
                    withdrawalLimit.postValue(
                        DataStore.getCurrencyString(details.withdrawalLimit))
                    availableToWithdraw.postValue(
                        DataStore.getCurrencyString(details.availableToWithdraw))
                    maxWithdrawPerDay.postValue(
                        DataStore.getCurrencyString(details.maxWithdrawalPerDay))

                    maxWithdrawPerDay.postValue(DataStore.getCurrencyString(details.maxWithdrawalPerDay))
                }
            }
        }
        // The result of this request arrives through the instaPayDetails collector above.
        viewModelScope.launch {
            controller.getInstaPayDetails()
        }

        snackBarHeight.postValue(SnackbarController.height)
        // Registers this object for onHeightChange; onCleared removes it again.
        SnackbarController.attach(this)
    }

    override fun onCleared() {
        super.onCleared()
        SnackbarController.remove(this)
    }

    override fun getScreenName(): () -> String =
        { "Withdraw" }
    override fun getClassName(): String =
        "InstaPayWithdrawViewModel"

    /* interactions */
    fun onWithdraw() {

        if(!canWithdraw) {
            return
        }

        event("Withdraw")
        viewModelScope.launch {
            canWithdraw = false
            // Sends amount plus fee. For example, amount 4850 and fee 150 request 5000.
            controller.withdraw(amount + unformattedFeeAmount)
        }
    }

    fun onBackClicked(activity: Activity) {
        event("GoBack")
        (activity as MainActivity).removeFragment(FragmentDetail.INSTAPAY_WITHDRAW)
    }

    fun onShowInfoClicked() {
        event("MinimumBalance")
        screenState.postValue(SCREEN.INFO)
    }

    fun onGotItClicked() {
        event("Continue")
        screenState.postValue(SCREEN.MAIN)
    }

    fun onDoneClicked(activity: Activity) {
        event("Continue")
        (activity as MainActivity).removeFragment(FragmentDetail.INSTAPAY_WITHDRAW)
    }

    data class State(val screen: SCREEN)

    enum class SCREEN {
        MAIN, COMPLETE, INFO
    }

    fun onAmountChanged(it: String) {
        // Strips everything but digits, so "12.50" becomes 1250 and empty or symbol-only input
        // becomes 0.
        amount = it.replace("[^0-9]".toRegex(), "").toLongOrNull() ?: 0

        // With no cached details, Long.MAX_VALUE leaves the amount uncapped.
        val availableToWithdraw: Long =
            SettingsController.instaPayDetails?.availableToWithdraw ?: Long.MAX_VALUE

        // Example: available 5000, fee 150, typed 6000. Since 6150 > 5000, amount becomes 4850. If
        // the fee exceeds the available balance, amount goes negative.
        if (amount + unformattedFeeAmount > availableToWithdraw) {
            amount = availableToWithdraw - unformattedFeeAmount
        }

        // Withdraw is enabled only for a positive amount, which covers empty input and the
        // negative clamp result.
        withdrawEnabled.postValue(amount > 0)
        val asString = DataStore.getCurrencyString(amount )
        // Putting the selection at the end keeps the cursor after the reformatted text as the
        // driver types.
        amountEntered.postValue(TextFieldValue(asString, TextRange(asString.length)))
        val withFeeAsString = DataStore.getCurrencyString(amount + unformattedFeeAmount)
        amountWithFeeEntered.postValue(TextFieldValue(withFeeAsString, TextRange(withFeeAsString.length)))
    }

    /* utils */
    fun onOpenRevoltAccountClicked(requireContext: Context) {
        (requireContext as MainActivity).removeFragment(FragmentDetail.INSTAPAY_WITHDRAW)
        (requireContext).showFragment(FragmentDetail.INSTAPAY_LINK_ACCOUNT, null, true)
    }

    /**
     * Called by SnackbarController while this object is attached.
     */
    override fun onHeightChange(height: Float) {
        snackBarHeight.postValue(height)
    }
}
