/*
 * Wraps the InstaPay services in coroutine calls and reports each result on its own flow. Each
 * suspend method switches to Dispatchers.IO, calls one injected service and maps its ApiResponse
 * to an ERROR or SUCCESSFUL DataSource, usually after emitting LOADING. withdraw reads the fee
 * that canWithdraw stores in the fees flow, so canWithdraw must succeed first or no fee is sent. A
 * successful withdrawal calls getInstaPayDetails, which also caches the details in
 * SettingsController.
 */
package com.ralvirex.driverapp.businesslogic.instapay

import com.ralvirex.driverapp.businesslogic.SystemTime
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.instapay.models.CanWithdrawResponse
import com.ralvirex.driverapp.businesslogic.instapay.models.InstaPayDetailsResponse
import com.ralvirex.driverapp.businesslogic.instapay.services.GetCanWithdrawWithInstaPay
import com.ralvirex.driverapp.businesslogic.instapay.services.GetInstaPayDetails
import com.ralvirex.driverapp.businesslogic.instapay.services.GetInstaPayTermsAndCon
import com.ralvirex.driverapp.businesslogic.instapay.services.PostInstaPayBankAccountDetails
import com.ralvirex.driverapp.businesslogic.instapay.services.PostWithdrawAmount

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class InstaPayController : KoinComponent {
    /**
     * Koin resolves these services lazily, on first access rather than at construction.
     */
    private val bankDetailsService: PostInstaPayBankAccountDetails by inject()
    private val instaPayDetailsService: GetInstaPayDetails by inject()
    private val instaPayTermsAndCon: GetInstaPayTermsAndCon by inject()
    private val withdrawAmount: PostWithdrawAmount by inject()
    private val canWithdrawWithInstaPay: GetCanWithdrawWithInstaPay by inject()

    companion object {
        // A success response whose message equals this text exactly is flagged as a fee mismatch.
        private const val FEE_ERROR = "Fee is different from value supplied"
    }

    /**
     * These shared flows have no replay, so a value emitted while nothing is collecting is lost,
     * and a late collector misses the LOADING and result already sent.
     */
    val submitAccountDetails: MutableSharedFlow<DataSource<Unit>> = MutableSharedFlow()
    val instaPayDetails: MutableSharedFlow<DataSource<InstaPayDetailsResponse>> = MutableSharedFlow()
    val acceptedTermsAndCon: MutableSharedFlow<DataSource<Unit>> = MutableSharedFlow()
    val withdraw: MutableSharedFlow<DataSource<ErrorMessage>> = MutableSharedFlow()
    /**
     * State flows keep their latest value for new collectors, and emitting a value equal to the
     * current one does not notify them again.
     */
    val canWithdraw: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val fees: MutableStateFlow<Fees?> = MutableStateFlow(null)

    suspend fun getInstaPayDetails() {
        withContext(Dispatchers.IO) {
            instaPayDetails.emit(DataSource(State.LOADING))
            when (val result = instaPayDetailsService.perform()) {
                is ApiResponse.Error -> instaPayDetails.emit(DataSource(State.ERROR))
                is ApiResponse.Success -> {
                    // Cached before emitting, so collectors reacting to SUCCESSFUL can already
                    // read the new details there.
                    SettingsController.instaPayDetails = result.data
                    instaPayDetails.emit(DataSource(State.SUCCESSFUL, result.data))
                }
            }
        }
    }

    suspend fun withdraw(amount: Long) {
        withContext(Dispatchers.IO) {
            // A zero or negative amount returns without emitting anything, so observers see no
            // LOADING or ERROR.
            if (amount <= 0) {
                return@withContext
            }

            withdraw.emit(DataSource(State.LOADING))
            // This is null until canWithdraw has succeeded once, and null is then passed to the
            // service.
            val currentFee = fees.value?.currentWithdrawalFee
            when (val result = withdrawAmount.perform(amount, currentFee)) {
                is ApiResponse.Error -> withdraw.emit(
                    DataSource(
                        State.ERROR,
                        ErrorMessage(result.message)
                    )
                )
                is ApiResponse.Success -> {
                    // A message in a successful response counts as failure; a changed fee gives
                    // feeError true, while any other message gives false.
                    if (result.data?.message != null) {
                        withdraw.emit(
                            DataSource(
                                State.ERROR,
                                ErrorMessage(
                                    error = result.data.message,
                                    feeError = result.data.message == FEE_ERROR
                                )
                            )
                        )
                    } else {
                        // Runs inline before the success emission, so instaPayDetails emits
                        // LOADING and its result first, and a failed refresh still leaves the
                        // withdrawal reported as successful.
                        getInstaPayDetails()
                        withdraw.emit(DataSource(State.SUCCESSFUL))
                    }
                }
            }
        }
    }

    suspend fun onSubmitBankAccountDetails(
        firstName: String?,
        lastName: String?,
        sortCode: String?,
        accountNumber: String?
    ) {
        withContext(Dispatchers.IO) {
            // Any null field ends the call silently, with nothing emitted on submitAccountDetails.
            if (firstName == null) {
                return@withContext
            }

            if (lastName == null) {
                return@withContext
            }

            if (sortCode == null) {
                return@withContext
            }

            if (accountNumber == null) {
                return@withContext
            }

            submitAccountDetails.emit(DataSource(State.LOADING))

            // A masked account number is not sent again
            val accNumber = if (accountNumber.contains("*")) {
                null
            } else {
                accountNumber
            }

            // Only the response type matters here; any data it carries is ignored.
            when (bankDetailsService.perform(firstName, lastName, sortCode, accNumber)) {
                is ApiResponse.Error -> submitAccountDetails.emit(DataSource(State.ERROR))
                is ApiResponse.Success -> submitAccountDetails.emit(DataSource(State.SUCCESSFUL))
            }
        }
    }

    suspend fun acceptedTermsAndCons() {
        withContext(Dispatchers.IO) {
            acceptedTermsAndCon.emit(DataSource(State.LOADING))

            when (instaPayTermsAndCon.perform()) {
                is ApiResponse.Error -> acceptedTermsAndCon.emit(DataSource(State.ERROR))
                is ApiResponse.Success -> acceptedTermsAndCon.emit(DataSource(State.SUCCESSFUL))
            }
        }
    }

    suspend fun canWithdraw() {
        withContext(Dispatchers.IO) {
            // On error only canWithdraw is set to false, and fees keeps whatever it last held.
            when (val result = canWithdrawWithInstaPay.perform()) {
                is ApiResponse.Error -> canWithdraw.emit(false)
                is ApiResponse.Success -> {
                    canWithdraw.emit(result.data.canWithdraw)

                    // Starts at 0, so the fee stays 0 on the fee-free day or when the server sends
                    // no fee. With no fee-free day and a server fee of 150, the fee becomes 150.
                    var withdrawalFee = 0
                    val freeDay = result.data.feeFreeDay

                    // The server fee applies when there is no fee-free day or when today, as
                    // SystemTime.day, differs from it.
                    if (freeDay == null || SystemTime.day != freeDay.value) {
                        result.data.withdrawalFee?.let { fee ->
                            withdrawalFee = fee
                        }
                    }

                    // Need to set either way because if the driver has no fee-free days, the fee is always applied
                    fees.emit(Fees(result.data.feeFreeDay, withdrawalFee))
                }
            }
        }
    }

    /**
     * Used to track fee-free days and how much the fee is for the current day.
     * feeFreeDay tracks which day of the week (if any) the driver isn't charged the fee.
     * currentWithdrawalFee is 0 if the current day is that fee-free day, otherwise it is
     * the fee returned from the server.
     * If feeFreeDay is null, the driver has no fee-free days and the fee will always be the one returned from the server.
     */
    data class Fees(val feeFreeDay: CanWithdrawResponse.Days?, val currentWithdrawalFee: Int?)

    /**
     * data is left null for LOADING, for ERROR and for Unit successes; only detail loads and
     * withdraw errors carry a payload.
     */
    data class DataSource<T>(val state: State, val data: T? = null)

    /**
     * feeError separates a fee mismatch from other failures, so callers can react to that case.
     */
    data class ErrorMessage(val error: String?, val feeError: Boolean = false)

    /**
     * Every DataSource emitted by this class carries one of these states.
     */
    enum class State {
        LOADING,
        ERROR,
        SUCCESSFUL
    }
}
