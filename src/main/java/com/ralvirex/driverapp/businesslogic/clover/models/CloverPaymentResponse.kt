package com.ralvirex.driverapp.businesslogic.clover.models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys; absent uuid and id become empty
 * strings.
 */
@Serializable
@Keep
data class CloverPaymentResponse(
    @JvmField var uuid : String = "",
    // Either the payment success response data or payment error response data is returned.
    @JvmField var paymentCompleteResponse: CloverPaymentCompleteResponse?=null,
    @JvmField var errorResponse:CloverPaymentErrorResponse? = null,
    var  timedOut :Boolean=false,
    var id: String=""
)
