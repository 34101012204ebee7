package com.ralvirex.driverapp.businesslogic.clover.services

import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.models.RequestReAuthType
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.clover.cloverUrl
import com.ralvirex.driverapp.businesslogic.clover.models.CloverPaymentCompleteResponse
import com.ralvirex.driverapp.businesslogic.clover.models.CloverPaymentErrorResponse
import com.ralvirex.driverapp.businesslogic.clover.models.CloverPaymentResponse
import com.ralvirex.driverapp.businesslogic.clover.models.requests.CloverPaymentRequest
import com.ralvirex.driverapp.businesslogic.randomUUID
import com.ralvirex.driverapp.businesslogic.utils.JsonSerializer
import io.ktor.client.call.body
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * [PaymentClover] Will send a request to the Clover API to transact a payment using the
 * Clover device-based approach.
 */
object PaymentClover {
  /**
   * PaymentClover .perform() allows a device-based card transaction to begin. The request is sent
   * asynchronously and the result of the transaction is provided via the
   * on complete lambda
   *
   * @param deviceId: Device Id
   * @param podId: Pod Id
   * @param total: The total fare to be taken
   * @param tip: The tip to be taken
   * @param pastUuid: A previous UUID to reuse for this request; a new one is generated when null
   * @param onComplete: Lambda invoked with the result of the transaction, or flagged as timed out
   * when the request fails.
   * @return The UUID used for the request
   */
  @JvmStatic
  public fun perform(
    deviceId: String,
    podId: String,
    total: Int,
    tip: Int,
    pastUuid: String?,
    onComplete: (CloverPaymentResponse) -> Unit
  ): String {
    // Passing the earlier UUID keeps one reference across repeated attempts at the same payment.
    // The UUID is returned before the transaction finishes.
    val paymentUuid = pastUuid ?: randomUUID()

    // This scope is not tied to the caller, so perform returns at once and onComplete runs later
    // on a background thread.
    CoroutineScope(Dispatchers.IO).launch {
      // The external reference is the same UUID with its hyphens removed.
      val paymentRequest = CloverPaymentRequest(
        finalPayment = true,
        amount = total,
        tipAmount = tip,
        externalPaymentId = paymentUuid.replace("-", "")
      )

      // The timeout of 180_000 ms is three minutes.
      val paymentRequestHolder = CloverRequest.getHolder<String>(
        RequestHolder.RestMethod.POST,
        CloverRequest.HeaderType.PAYMENT,
        "v1/payments",
        paymentUuid,
        deviceId,
        podId,
        "Clover Payment",
        Json.encodeToString(paymentRequest),
        requiresAuthentication = false,
        timeout = 180_000L
      )
      paymentRequestHolder.authType = RequestReAuthType.CLOVER

      val result = withContext(NETWORK) {
        KtorApiClient.makeNetworkCall(
          paymentRequestHolder,
          ApiConfiguration.WebApiAddress(CloverRequest.cloverUrl(), 443, ApiConfiguration.SCHEME.HTTPS)
        ) { httpResponse -> httpResponse.body<String>() }
      }

      val response = CloverPaymentResponse().apply {
        this.uuid = paymentUuid
        // Any result other than Success is reported as timed out, not only an actual timeout.
        if (result is ApiResponse.Success) {
          val jsonSerializer = JsonSerializer.jsonSerializer
          // The same body is decoded with both serializers. Because they are nullable, a JSON null
          // body gives null.
          this.paymentCompleteResponse =
            jsonSerializer.decodeFromString(CloverPaymentCompleteResponse.serializer().nullable, result.data)
          this.errorResponse =
            jsonSerializer.decodeFromString(CloverPaymentErrorResponse.serializer().nullable, result.data)
        } else this.timedOut = true
      }

      // onComplete is called once for each perform, and uuid is always set.
      onComplete(response)
    }

    return paymentUuid
  }
}
