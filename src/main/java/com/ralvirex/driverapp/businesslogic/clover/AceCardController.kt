/*
 * Validates an ACE card for a booking through the injected Clover service and publishes progress
 * on a shared flow. Each call emits LOADING first. It then emits ERROR for a zero booking id or an
 * error response, or SUCCESSFUL on success.
 */
package com.ralvirex.driverapp.businesslogic.clover

import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.clover.services.ValidateAceCardClover

import kotlinx.coroutines.flow.MutableSharedFlow

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Controller to validate an ACE card through Clover and publish the result
 */
class AceCardController : KoinComponent {

    enum class State {
        LOADING,
        ERROR,
        SUCCESSFUL,
    }

    private val validateAceCardClover: ValidateAceCardClover by inject()
    /**
     * Has no replay or buffer, so states emitted while nothing collects are dropped.
     */
    val checkAceCard = MutableSharedFlow<DataSource<String>>()

    suspend fun checkAceCard(bookingId: Long, cardNumber: String) {
        checkAceCard.emit(DataSource(State.LOADING))
        if (bookingId == 0L) {
            checkAceCard.emit(DataSource(State.ERROR))
            return
        }
        val response = validateAceCardClover.perform(bookingId, cardNumber)
        if (response is ApiResponse.Error) {
            checkAceCard.emit(DataSource(State.ERROR))
            return
        }
        // A response that is neither Error nor Success ends the call with LOADING as the last
        // emitted state.
        if (response !is ApiResponse.Success) return
        checkAceCard.emit(DataSource(State.SUCCESSFUL))

    }

    /**
     * This controller never sets data, so it stays null.
     */
    data class DataSource<T>(val state: State, val data: T? = null)

}
