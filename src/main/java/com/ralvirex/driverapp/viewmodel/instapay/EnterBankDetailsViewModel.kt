/*
 * Drives a bank-details form: it prefills the driver's names and sort code from
 * Configuration.driverDetails, reformats each edit, and checks field lengths when OK is pressed.
 * On OK the values are written back to driverDetails, and then the code either moves on in the
 * intro flow or submits them through InstaPayController. The controller's LOADING, ERROR and
 * SUCCESSFUL states set the loading, error and canSubmit flags. On success a driver-details
 * request is issued, and its UUID is matched in doAfter, which signals finishedSubmittingDetails.
 * The WebAPIConnection listener is attached only between onResume and onPause, so doAfter sees
 * only responses that arrive while resumed.
 */
package com.ralvirex.driverapp.viewmodel.instapay

import android.app.Activity
import android.os.Bundle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.instapay.InstaPayController
import com.ralvirex.driverapp.controllers.AnalyticsController
import com.ralvirex.driverapp.controllers.SnackbarController
import com.ralvirex.driverapp.listeners.SnackBarListener
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.PaymentUtility
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import org.koin.core.component.inject

/**
 * Both navigation flags come from saveState: FROM_INSTA_PAY_INTRO picks the intro flow, and
 * INSTAPAY_SELECTED forces the fixed sort code.
 */
class EnterBankDetailsViewModel(private val saveState: SavedStateHandle) : BaseInjectionViewModel(),
    WebAPIConnection.CommandListener, SnackBarListener {

    companion object {
        const val FROM_INSTA_PAY_INTRO = "FROM_INSTA_PAY_INTRO"
        /**
         * Forced into the sort code field when INSTAPAY_SELECTED is true, replacing any stored
         * sort code.
         */
        private const val INSTAPAY_SORT_CODE = "04-00-75"
        private const val ACCOUNT_NUMBER_LENGTH = 8
        /**
         * Counts digits only; the dash-formatted text is 8 characters long, and onOkClicked checks
         * for that length.
         */
        private const val SORT_CODE_LENGTH = 6
        const val INSTAPAY_SELECTED = "INSTAPAY_SELECTED"
    }

    private val controller: InstaPayController by inject()
    /**
     * UUID of the getDriverDetails request issued after a successful submit; doAfter compares
     * incoming responses against it.
     */
    private var driverDetailsUuid: UUID? = null
    /**
     * Holds the dash-formatted sort code that is saved to driverDetails on OK.
     */
    private var internalSortCode: String = ""
    /**
     * Stays empty until the user edits the account number, so onOkClicked overwrites the stored
     * number only after such an edit.
     */
    private var internalAccountNumber: String = ""

    val name = MutableLiveData<String>()
    val lastName = MutableLiveData<String>()
    val sortCode = MutableLiveData<TextFieldValue>()
    val accountNumber = MutableLiveData<String>()
    val canSubmit = MutableLiveData(false)
    val accountNumberError = MutableLiveData<UIError>()
    val sortCodeError = MutableLiveData<UIError>()
    val finishedSubmittingDetails = MutableLiveData<Unit>()
    val loading = MutableLiveData<Boolean>()
    val error = MutableLiveData<Boolean>()
    val success = MutableLiveData<Unit>()
    val isForIntro = saveState.get<Boolean>(FROM_INSTA_PAY_INTRO)
    private val selectedInstaPay = saveState.get<Boolean>(INSTAPAY_SELECTED)
    /**
     * isForIntro is null when the argument is absent, and this exposes false in that case.
     */
    val fromIntro = MutableLiveData(isForIntro ?: false)
    val snackBarHeight: MutableLiveData<Float> = MutableLiveData(0F)

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        PaymentUtility.getAsteriskedAccountNumber(accountNumber)

        Configuration.driverDetails?.let {
            // A non-empty InstaPay-specific name takes precedence; otherwise the general forename
            // or surname is used.
            val firstName =
                if (Configuration.driverDetails.instapayFirstName.isNullOrEmpty()) Configuration.driverDetails.forename else Configuration.driverDetails.instapayFirstName
            val surname =
                if (Configuration.driverDetails.instapaySurname.isNullOrEmpty()) Configuration.driverDetails.surname else Configuration.driverDetails.instapaySurname
            name.postValue(firstName)
            lastName.postValue(surname)
            internalSortCode = Configuration.driverDetails.sortCode ?: ""
            // The stored sort code is shown only when InstaPay is not selected, because the block
            // below replaces it in that case.
            if (Configuration.driverDetails.sortCode != null && selectedInstaPay != true) {
                sortCode.postValue(
                    TextFieldValue(
                        Configuration.driverDetails.sortCode,
                        TextRange(
                            Configuration.driverDetails.sortCode.length
                        )
                    )
                )
            }
        }

        if (selectedInstaPay == true) {
            internalSortCode = INSTAPAY_SORT_CODE
            // The cursor is placed at the end of the text (position 8).
            sortCode.postValue(TextFieldValue(INSTAPAY_SORT_CODE, TextRange(INSTAPAY_SORT_CODE.length)))
        }

        checkCanSubmit()

        viewModelScope.launch {
            // collectLatest cancels the handling of a previous state when a new one is emitted,
            // and collection lasts as long as viewModelScope.
            controller.submitAccountDetails.collectLatest { resource ->
                when (resource.state) {
                    InstaPayController.State.LOADING -> {
                        loading.postValue(true)
                        error.postValue(false)
                    }

                    InstaPayController.State.ERROR -> {
                        loading.postValue(false)
                        error.postValue(true)
                        // Re-enables the button that onOkClicked disabled before submitting.
                        canSubmit.postValue(true)
                    }

                    InstaPayController.State.SUCCESSFUL -> {
                        // SUCCESSFUL does not clear loading; doAfter clears it when this
                        // driver-details response arrives.
                        driverDetailsUuid = WebAPIConnection.getDriverDetails(null)

                    }

                    else -> {}
                }
            }
        }

        // Initial snackbar offset, converted from px to dp; onHeightChange posts later changes.
        snackBarHeight.postValue(
            UtilMethods.pxToDp(
                SnackbarController.height.toFloat()
            )
        )
        // Paired with remove in onCleared.
        SnackbarController.attach(this)
    }

    override fun onCleared() {
        super.onCleared()
        SnackbarController.remove(this)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        WebAPIConnection.attach(this)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        WebAPIConnection.remove(this)
    }

    /**
     * In the intro flow this reopens the terms fragment and forwards both flags, each defaulting
     * to false. It then removes this fragment in either case. The activity must be a MainActivity.
     */
    fun onBackClicked(activity: Activity) {
        event(AnalyticsController.ACTION.BACK)
        (activity as MainActivity).apply {
            if (isForIntro == true) {
                showFragment(
                    NavigationViewModel.FragmentDetail.INSTAPAY_TERMS_AND_CONS,
                    Bundle().apply {
                        putBoolean(
                            FROM_INSTA_PAY_INTRO, saveState.get<Boolean>(
                                FROM_INSTA_PAY_INTRO
                            ) ?: false
                        )
                        putBoolean(
                            INSTAPAY_SELECTED, saveState.get<Boolean>(
                                INSTAPAY_SELECTED
                            ) ?: false
                        )
                    },
                    false
                )
            }
            removeFragment(NavigationViewModel.FragmentDetail.BANK_ACCOUNT_DETAILS)
        }

    }

    fun onCloseClicked(activity: Activity) {
        (activity as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.BANK_ACCOUNT_DETAILS)

    }

    /**
     * In the intro flow this shows the confirmation fragment without removing this one, and here
     * INSTAPAY_SELECTED defaults to true. Outside the intro flow it just closes this fragment.
     */
    fun goToNext(activity: Activity) {
        (activity as MainActivity).apply {
            if (isForIntro == true) {
                showFragment(
                    NavigationViewModel.FragmentDetail.INSTAPAY_CONFIRM_BANK_ACCOUNT_DETAILS,
                    Bundle().apply { putBoolean(INSTAPAY_SELECTED, saveState.get<Boolean>(INSTAPAY_SELECTED) ?: true) },
                    false
                )
            } else removeFragment(NavigationViewModel.FragmentDetail.BANK_ACCOUNT_DETAILS)
        }
    }

    /**
     * Both checks run before returning, so both field errors can appear at once. The sort code
     * must be 6 digits shown as "12-34-56", and the account number must be exactly 8 digits.
     */
    fun onOkClicked(context: Activity) {
        event("Save")

        var hasError = false
        // Formatted sort code "xx-xx-xx"
        if (sortCode.value?.text?.length != 8) {
            sortCodeError.postValue(
                UIError(
                    true,
                    R.string.bank_details_sort_code_error
                )
            )
            hasError = true
        }

        if (accountNumber.value?.length != ACCOUNT_NUMBER_LENGTH) {
            accountNumberError.postValue(
                UIError(
                    true,
                    R.string.bank_details_account_number_error
                )
            )
            hasError = true
        }

        if (hasError) return

        // The values are committed to the shared driverDetails even in the intro flow, where
        // nothing is submitted from here.
        Configuration.driverDetails.forename = name.value
        Configuration.driverDetails.surname = lastName.value
        Configuration.driverDetails.setSortCode(internalSortCode)
        if (internalAccountNumber.isNotEmpty()) Configuration.driverDetails.setAccountNo(internalAccountNumber)
        checkCanSubmit()

        if (isForIntro == true) goToNext(context) else {
            // Posted after checkCanSubmit's post, so false is the value that ends up dispatched;
            // the ERROR state turns it back on.
            canSubmit.postValue(false)
            viewModelScope.launch {
                // Sends the dash-formatted sort code text and the digit-only account number.
                controller.onSubmitBankAccountDetails(
                    name.value,
                    lastName.value,
                    sortCode.value?.text,
                    accountNumber.value
                )
            }
        }
    }

    fun onNameChanged(it: String) {
        event("EnterName")

        name.value = it
        checkCanSubmit()
    }

    fun onLastNameChanged(it: String) {
        lastName.value = it
        checkCanSubmit()
    }

    fun onSortCodeChange(tf: TextFieldValue) {
        event("SortCode")
        // Strips everything but digits and regroups them in pairs: "12345" becomes "12-34-5", and
        // a pasted "12-34-56" becomes "12-34-56".
        val newText = tf.text.replace("[^0-9]".toRegex(), "")
        val formattedText = newText.chunked(2).joinToString("-")

        // A seventh digit fails this check, so the field keeps its previous value and any error is
        // left as it is.
        if (newText.length <= SORT_CODE_LENGTH) {
            sortCodeError.postValue(UIError(false))
            // Update internalSortCode with the formatted value before the cursor adjustment
            internalSortCode = formattedText

            sortCode.value =
                if (tf.text.length > tf.selection.end)
                    TextFieldValue(
                        internalSortCode,
                        tf.selection
                    )
                else
                    TextFieldValue(
                        internalSortCode,
                        TextRange(internalSortCode.length)
                    )
        }
        checkCanSubmit()
    }

    fun onAccountNumberChange(it: String) {
        event("AccountNumber")
        val newText = it.replace("[^0-9]".toRegex(), "")
        // Input longer than 8 digits is ignored and the previous number stays in place.
        if (newText.length <= ACCOUNT_NUMBER_LENGTH) {
            accountNumberError.postValue(UIError(false))
            accountNumber.value = newText
            internalAccountNumber = newText
        }
        checkCanSubmit()
    }

    /**
     * Checks only that every field is non-empty; the exact lengths are enforced in onOkClicked.
     * Because it uses postValue, canSubmit changes on a later main-thread dispatch.
     */
    private fun checkCanSubmit() {
        canSubmit.postValue(
            name.value.isNullOrEmpty().not()
                    && lastName.value.isNullOrEmpty().not()
                    && sortCode.value?.text.isNullOrEmpty().not()
                    && accountNumber.value.isNullOrEmpty().not()
        )
    }

    override fun onHeightChange(height: Float) {
        snackBarHeight.postValue(UtilMethods.pxToDp(height))
    }

    override fun getScreenName(): () -> String =
        { "Bank Details" }

    /**
     * message is a string resource id, and it is null when an error is being cleared.
     */
    data class UIError(val isError: Boolean, val message: Int? = null)
    override fun getClassName(): String = "EnterBankDetailsViewModel"

    /**
     * Returns true only for the driver-details response requested after a successful submit, which
     * ends loading and signals finishedSubmittingDetails. All other responses return false.
     */
    override fun doAfter(responseObject: WebAPIConnection.ResponseObject): Boolean {
        when (responseObject?.getUuid()) {
            driverDetailsUuid -> {
                loading.postValue(false)
                error.postValue(false)
                finishedSubmittingDetails.postValue(Unit)
                return true
            }

            else -> return false
        }
    }
}
