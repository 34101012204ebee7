/*
 * Backs the driver payments screen: it turns the balance and sheet results from
 * DriverSheetsController into loading, error and data LiveData, tracks whether an InstaPay
 * withdrawal can be offered, and starts the card reader, pay-by-link, Lynk and InstaPay flows.
 * onCreate starts the collectors and the first balance load. onResume registers for API responses
 * and payment state changes, and onPause unregisters. Requests sent through WebAPIConnection keep
 * their UUID so that doAfter can route the reply. Each payment state change schedules a delayed
 * refresh of the balance, the selected sheet or the overdue flag.
 */
package com.ralvirex.driverapp.viewmodel

import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.ralvirex.driverapp.BaseActivity
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.models.AuthenticationResponse
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.driversheets.controller.DriverSheetsController
import com.ralvirex.driverapp.businesslogic.driversheets.models.BalanceModel
import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.businesslogic.instapay.InstaPayController
import com.ralvirex.driverapp.data.responce.DriversCard
import com.ralvirex.driverapp.services.GetLynkPayToken
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.util.paymentHandlers.PaymentSubject
import com.ralvirex.driverapp.util.post
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.koin.core.component.inject

/**
 * Receives API replies through doAfter and card reader payment state through onStateChanged.
 */
class DriverPaymentViewModel : BaseInjectionViewModel(), WebAPIConnection.CommandListener, PaymentSubject.Listener {

    private val controller: DriverSheetsController by inject()
    private val instaPayController: InstaPayController by inject()

    /**
     * Only created by refreshData, so every cancel first checks isInitialized.
     */
    private lateinit var refreshJob: Job

    /**
     * Can be true even when the controller says no: an enabled but unconfigured InstaPay account
     * still gets the button, which then leads to the intro screen.
     */
    val canWithdrawWithInstaPay = MutableLiveData(false)

    val loadingBalance = MutableLiveData(false)

    val errorBalance = MutableLiveData(false)

    val balance = MutableLiveData<BalanceModel>()

    /**
     * One-shot event, posted only when an authenticate reply changes the overdue flag from true to
     * false.
     */
    val paymentNoLongerOverdue = SingleObserverConsumableLiveData<Unit>()

    val loadingSheet = MutableLiveData(false)

    val errorSheet = MutableLiveData(false)

    val sheet = MutableLiveData<DriverSheetsController.SheetUI>()

    val paymentStatus = MutableLiveData<PaymentStatusUI>()

    /**
     * Carries the loaded balance and the filter index to preselect in the dialog.
     */
    val showFilterDialog = SingleObserverConsumableLiveData<Pair<BalanceModel, Int>>()

    val payByPrevCardEnabled = MutableLiveData<SavedCardsUI>()

    val showPayByLinkDialog = MutableLiveData<PayByLinkUI>()

    /**
     * These flags are read from configuration once, at construction; of them, only paymentOverdue
     * is updated later, by handleAuthenticate.
     */
    val paymentOverdue = MutableLiveData(Configuration.paymentOverdue)

    val cardReaderPayments = MutableLiveData(ApiConfiguration.getDriverSettings().isCardReaderPaymentEnabled)

    val driverPayByLink = MutableLiveData(ApiConfiguration.getDriverSettings().canDriverPayByLink())

    val lynkPay = MutableLiveData(ApiConfiguration.getDriverSettings().isLynkPayButtonEnabled)

    val cardButtonText = MutableLiveData<Int>()

    val showDateLayout = MutableLiveData<Boolean>()

    /**
     * 0 means the current balance; any other value k picks the k-th sheet counting from the end of
     * the balance's sheet list.
     */
    private var lastFilterSelected = 0

    /**
     * -1 means no sheet is selected, so refreshData reloads the balance instead of a sheet.
     */
    private var selectedSheetId: Int = -1

    var dateLayoutVisible = true

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)

        viewModelScope.launch {
            instaPayController.canWithdraw.collectLatest {
                // The configured and enabled flags override the emitted value only in the enabled
                // but unconfigured case; otherwise the controller's answer is used.
                if (!Configuration.driverDetails.isInstapayConfigured && Configuration.driverDetails.isInstapayEnabled) {
                    canWithdrawWithInstaPay.postValue(true)
                } else {
                    canWithdrawWithInstaPay.postValue(it)
                }
            }
        }

        // Only starts the check; its result arrives through the canWithdraw flow collected above.
        viewModelScope.launch {
            if (Configuration.driverDetails.isInstapayEnabled) {
                instaPayController.canWithdraw()
            }
        }

        viewModelScope.launch {
            controller.balance.collectLatest {
                // LOADING clears any earlier error, and ERROR clears loading, so the view never
                // shows both at once.
                when (it.state) {
                    DriverSheetsController.State.LOADING -> {
                        errorBalance.postValue(false)
                        loadingBalance.postValue(true)
                    }
                    DriverSheetsController.State.ERROR -> {
                        loadingBalance.postValue(false)
                        errorBalance.postValue(true)
                    }
                    DriverSheetsController.State.SUCCESSFUL -> {
                        loadingBalance.postValue(false)
                        errorBalance.postValue(false)

                        // Relies on data being set whenever the state is SUCCESSFUL; a null here
                        // would throw.
                        balance.postValue(it.data!!)

                        // The date header is shown again whenever new data arrives, even if
                        // scrolling had hidden it.
                        showDateLayout.postValue(true)
                    }
                }
            }
        }

        viewModelScope.launch {
            // Same state handling as the balance, applied to a single sheet's details.
            controller.sheet.collectLatest {
                when (it.state) {
                    DriverSheetsController.State.LOADING -> {
                        errorSheet.postValue(false)
                        loadingSheet.postValue(true)
                    }
                    DriverSheetsController.State.ERROR -> {
                        loadingSheet.postValue(false)
                        errorSheet.postValue(true)
                    }
                    DriverSheetsController.State.SUCCESSFUL -> {
                        loadingSheet.postValue(false)
                        errorSheet.postValue(false)

                        sheet.postValue(it.data!!)

                        showDateLayout.postValue(true)
                    }
                }
            }
        }

        viewModelScope.launch {
            // First balance load; its states reach the balance collector above.
            controller.getBalance()
        }

        // The first matching card provider picks the label; the fallback uses the same text as the
        // standard card reader.
        cardButtonText.postValue(
                when {
                    Configuration.isUsingSumUp() -> R.string.pay_by_card_reader_sumup
                    Configuration.isUsingCabCard() -> R.string.pay_by_card_reader_cabcard
                    Configuration.isUsingCabCardGo() -> R.string.pay_by_card_reader_cabcard_go
                    Configuration.isUsingStandardCardPayment() -> R.string.pay_by_card_reader_card_reader
                    else -> R.string.pay_by_card_reader_card_reader
                }
        )

        // Sets the saved-card button from the driver details already in memory; it is re-evaluated
        // when the fresh details arrive.
        handlePrevCard()

        DataStore.getPaymentSubject().notifyState()
    }

    override fun getClassName(): String =
        DriverPaymentViewModel::class.java.name

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)

        // Needed for doAfter to receive replies; paired with remove in onPause.
        WebAPIConnection.attach(this)

        if (ApiConfiguration.getDriverSettings().canDriverPayByLink()) {
            showPreviousCards = false
            // The UUID is kept so doAfter can recognise the reply and refresh the saved-card
            // state.
            uuidDriverDetails = WebAPIConnection.getDriverDetails(null)
        }

        if (ApiConfiguration.getDriverSettings().isCardReaderPaymentEnabled) {
            DataStore.getPaymentSubject().attach(this)
            DataStore.getPaymentSubject().checkToken(true)
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)

        WebAPIConnection.remove(this)
        if (ApiConfiguration.getDriverSettings().isCardReaderPaymentEnabled) {
            DataStore.getPaymentSubject().remove(this)
        }
    }

    override fun onCleared() {
        super.onCleared()

        // The refresh runs in an IO scope, not viewModelScope, so it is not cancelled
        // automatically when the ViewModel is cleared.
        if (this::refreshJob.isInitialized) {
            refreshJob.cancel()
        }
    }

    fun onPayByCardReaderClicked(context: BaseActivity) {
        // The balance is truncated to a whole number, so -12.7 becomes -12; a negative value is
        // passed as the amount, with true as the last argument.
        balance.value?.currentBalance?.toInt()?.let {
            DataStore.getPaymentSubject().confirmPayment(it.toLong(), 0, true, context, it < 0)
        }
    }

    fun onPayByLynk(mainActivity: MainActivity) {
        mainActivity.getLynkPayToken(GetLynkPayToken.LynkPayType.Driver)
    }

    fun onInstaPayClicked(mainActivity: MainActivity) {
        event("Withdraw")

        // The withdraw screen needs both a configured account and accepted additional information;
        // otherwise the intro screen is shown.
        if (Configuration.driverDetails.isInstapayConfigured && Configuration.driverDetails.isInstapayAdditionalInformationAccepted()) {
            mainActivity.showFragment(NavigationViewModel.FragmentDetail.INSTAPAY_WITHDRAW, null, false)
        } else {
            mainActivity.showFragment(NavigationViewModel.FragmentDetail.INSTAPAY_INTRO, null, true)
        }
    }

    fun onPayByLinkPrevCard(mainActivity: MainActivity) {
        balance.value?.currentBalance?.toInt()?.let {
            // The amount is negated, so a balance of -20 is shown as 20 with the flag true, and a
            // balance of 15 as -15 with the flag false.
            mainActivity.showPayByLinkPaymentDialog(-it, it < 0, true)
        }
    }

    fun onPayByLinkClicked() {
        // A non-null saved card list, even an empty one, selects the overwrite warning.
        if (Configuration.driverDetails.payInSavedCards != null) {
            showPayByLinkDialog.postValue(PayByLinkUI(true, R.string.override_old_card))
        } else {
            showPayByLinkDialog.postValue(PayByLinkUI(true, R.string.store_card_warning))
        }
    }

    fun payByLinkDialogCanceled() {
        // 0 fills the title slot of a hidden dialog.
        showPayByLinkDialog.postValue(PayByLinkUI(false, 0))
    }

    fun onShowPayByLinkPaymentDialog(activity: MainActivity) {
        // Hides the confirmation dialog first; unlike onPayByLinkPrevCard, this passes false as
        // the last argument.
        showPayByLinkDialog.postValue(PayByLinkUI(false, 0))

        balance.value?.currentBalance?.toInt()?.let {
            activity.showPayByLinkPaymentDialog(-it, it < 0, false)
        }
    }

    fun clickedOpenFilter() {
        // Does nothing until a balance has loaded.
        balance.value?.let {
            showFilterDialog.postValue(Pair(it, lastFilterSelected))
        }
    }

    fun onFilterClicked(index: Int) {
        event("Filter")

        lastFilterSelected = index

        // For sheets [A, B, C], index 1 gives C and index 3 gives A; the index must lie within 1
        // to the sheet count.
        when (index) {
            0 -> {
                //get current balance
                selectedSheetId = -1

                if (Configuration.driverDetails.isInstapayEnabled) {
                    viewModelScope.launch {
                        instaPayController.canWithdraw()
                    }
                }

                viewModelScope.launch {
                    controller.getBalance()
                }
            }
            else -> {
                //get details
                balance.value?.sheets?.reversed()?.get(index - 1)?.let {
                    getSheet(it.id)
                }
            }
        }
    }

    private fun refreshData() {
        if (this::refreshJob.isInitialized) {
            refreshJob.cancel()
        }

        // Each call cancels the pending job and starts over, so only the latest state change leads
        // to a refresh, one minute later.
        refreshJob = CoroutinesUtility.IOScope().launch {
            delay(60 * 1000)

            // Invalidated first so the following load fetches fresh data.
            controller.invalidateBalanceCache()

            // While the payment is overdue, only the overdue flag is rechecked; the reply is
            // handled through doAfter and handleAuthenticate.
            if (Configuration.paymentOverdue) {
                //just call authenticate to update payment overdue
                uuidAuthenticate = WebAPIConnection.authenticate()
            } else {
                if (selectedSheetId != -1) {
                    getSheet(selectedSheetId)
                } else {
                    if (Configuration.driverDetails.isInstapayEnabled) {
                        instaPayController.canWithdraw()
                    }

                    controller.getBalance()
                }
            }
        }
    }

    private fun getSheet(id: Int) {
        // Stored so that a later refresh reloads this same sheet.
        selectedSheetId = id

        viewModelScope.launch {
            controller.getSheets(id)
        }
    }

    private fun handleDriverDetails() {
        // Cleared so that later replies no longer match this request.
        uuidDriverDetails = null

        handlePrevCard()
    }

    private var showPreviousCards = false
    private var uuidDriverDetails: UUID? = null

    private var uuidAuthenticate: UUID? = null

    private fun handleAuthenticate(responseObject: WebAPIConnection.ResponseObject) {
        // Cleared before the checks, so a failed or rejected reply also ends the pending request.
        uuidAuthenticate = null

        if (!responseObject.isSuccess()) {
            return
        }

        val response = responseObject.response as AuthenticationResponse

        if (response.error != 0)
            return

        //not changed
        if (response.isPaymentOverdue() == Configuration.paymentOverdue) {
            return
        }

        Configuration.paymentOverdue = response.isPaymentOverdue()
        paymentOverdue.postValue(Configuration.paymentOverdue)

        // Only the cache is invalidated here; the next balance load fetches again.
        controller.invalidateBalanceCache()

        if (!Configuration.paymentOverdue) {
            paymentNoLongerOverdue.post()
        }
    }

    private fun handlePrevCard() {
        // Enabled only when pay-by-link is allowed and at least one saved card exists; the first
        // card, or null, is shown.
        payByPrevCardEnabled.postValue(
                SavedCardsUI(
                        ApiConfiguration.getDriverSettings().canDriverPayByLink() && Configuration.driverDetails.payInSavedCards != null && Configuration.driverDetails.payInSavedCards.isNotEmpty(),
                        Configuration.driverDetails.payInSavedCards?.getOrNull(0)
                ))
    }

    override fun onStateChanged(enablePayment: Boolean, statusColour: Int, statusMessage: Int, state: PaymentSubject.State) {
        // Data class equality drops repeated states, so identical updates neither repost nor
        // restart the refresh timer.
        PaymentStatusUI(enablePayment, statusMessage, statusColour, state).let {
            if (paymentStatus.value == it)
                return

            paymentStatus.postValue(it)
            refreshData()
        }
    }

    override fun doAfter(responseObject: WebAPIConnection.ResponseObject): Boolean {
        // Returns true only when the reply answers one of this ViewModel's own pending requests.
        if (UtilMethods.isMessage(uuidAuthenticate, responseObject)) {
            handleAuthenticate(responseObject)

            return true
        }

        if (UtilMethods.isMessage(uuidDriverDetails, responseObject)) {
            handleDriverDetails()

            return true
        }

        return false
    }

    fun onScrolled(dy: Int) {
        // A downward scroll hides the date header and a zero delta shows it; upward scrolls leave
        // it as it is.
        if (dy > 0) {
            showDateLayout.postValue(false)
        } else if (dy == 0) {
            showDateLayout.postValue(true)
        }
    }

    override fun getScreenName(): () -> String =
        { "Driver Payments" }

    /**
     * The view state for the card reader payment button and its status line.
     */
    data class PaymentStatusUI(val enablePayment: Boolean, @StringRes val statusMessage: Int, @ColorInt val statusColour: Int, val status: PaymentSubject.State)

    /**
     * Whether paying with a saved card is offered, and which card.
     */
    data class SavedCardsUI(val enabled: Boolean, val card: DriversCard?)

    /**
     * Whether the pay-by-link warning dialog is visible, and its title text.
     */
    data class PayByLinkUI(val visible: Boolean, @StringRes val title: Int)
}
