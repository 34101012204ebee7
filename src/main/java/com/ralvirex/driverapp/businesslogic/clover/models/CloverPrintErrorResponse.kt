package com.ralvirex.driverapp.businesslogic.clover.models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so a payload lacking either key still decodes.
 */
@Serializable
@Keep
data class CloverPrintErrorResponse(
   @JvmField var printJobId: String? = null,
   @JvmField var printJobStatus: PrintStatus? = null
){
   /**
    * Constant names are the serialized status strings; renaming one breaks decoding of it.
    */
   enum class PrintStatus {
      // The print job is queued and waiting to start.
      IN_QUEUE,
      // The print job is printing.
      PRINTING,
      // The print job has finished printing.
      DONE,
      // An error occurred during printing.
      ERROR,
      // The print status is not one of the known values.
      UNKNOWN,
      // The print status cannot be found.
      NOT_FOUND
   }
}
