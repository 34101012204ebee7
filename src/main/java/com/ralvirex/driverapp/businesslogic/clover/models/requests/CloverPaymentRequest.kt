package com.ralvirex.driverapp.businesslogic.clover.models.requests

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents a request with payment information to Clover device
 *
 * @property finalPayment - specifies whether it is a final payment or not
 * @property amount total amount to pay
 * @property tipAmount extra tips
 * @property externalPaymentId id of the payment
 * @property requestType type of the request sent to the device
 */
@Serializable
data class CloverPaymentRequest(
    @JvmField @SerialName("final") var finalPayment: Boolean,
    @JvmField var amount: Int = 0,
    @JvmField var tipAmount: Int = 0,
    @JvmField var externalPaymentId: String? = null,
    var requestType: String = "DELIVER_PAYMENT_RECEIPT"
)
