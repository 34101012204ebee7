/*
 * Turns a job's info entries into one multi-line text for the driver. Callers pass each
 * RalvirexJob.Info to addInfo, which maps its tag to a localized label and appends a line built
 * with the name_value_pair string. Pickup time and payment-kind tags instead add short tokens to a
 * pending buffer. That buffer is flushed as one line whenever a full line or the signature note is
 * added, or when summary is read. State builds up across calls, so the order of addInfo calls sets
 * the order of lines.
 */
package com.ralvirex.driverapp.util

import android.content.res.Resources
import androidx.annotation.StringRes
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverservice.RalvirexJob

// This class gathers the display relevant information which is to be shown to the driver into a string
class JobSummaryBuilder(private val resources: Resources, private val shortItemsFirst: Boolean) {
   /**
    * Finished lines, each ending in NEW_LINE.
    */
   private var summaryText = ""
   /**
    * Space-separated tokens not yet written into summaryText; emptied by collectShortItems.
    */
   private var shortItems = ""

   val summary: String
      get() {
         // Flushing here includes tokens added after the last full line. Reading summary again
         // does not duplicate them, because the buffer is cleared.
         collectShortItems()

         return summaryText
      }

   fun addInfo(info: RalvirexJob.Info): Boolean {
      // Tags of 64 or more return false without a lookup; lower tags are resolved by
      // StageTag.fromTag.
      if (info.Tag < MAX_TAG) {
         val tag = JobController.StageTag.fromTag(info.Tag)
         val value = info.Value
         return addInfo(tag, value)
      } else {
         return false
      }
   }

   /**
    * Returns true when the entry produced text, either a line or a short token. Returns false only
    * when both the label and the trimmed value are empty.
    */
   private fun addInfo(tag: JobController.StageTag, value: String): Boolean {
      var value = value
      var name = ""

      when (tag) {
         JobController.StageTag.PICKUP_ADDRESS -> {
            name = getString(R.string.from)
         }
         JobController.StageTag.VIA_ADDRESS -> {
            name = getString(R.string.via)
         }
         JobController.StageTag.DESTINATION_ADDRESS -> {
            name = getString(R.string.to)
         }
         JobController.StageTag.PICKUP_ZONE -> {
            name = getString(R.string.pickup_zone)
         }
         JobController.StageTag.ACCOUNT_INFORMATION -> {
            name = getString(R.string.account)
         }
         JobController.StageTag.PASSENGER_NAME -> {
            name = getString(R.string.name)
         }
         JobController.StageTag.PASSENGER_PHONE -> {
            name = getString(R.string.telephone)
         }
         JobController.StageTag.NUMBER_OF_PASSENGERS -> {
            name = getString(R.string.number_of_passengers)
         }
         JobController.StageTag.LUGGAGE -> {
            name = getString(R.string.luggage)
         }
         JobController.StageTag.FLIGHT_NUMBER -> {
            name = getString(R.string.flight_number)
         }
         JobController.StageTag.EXTRAS -> {
            name = getString(R.string.extras)
         }
         JobController.StageTag.DRIVER_NOTE -> {
            name = getString(R.string.note)
         }
         JobController.StageTag.COST -> {
            name = getString(R.string.cost)
         }
         JobController.StageTag.PRICE -> {
            name = getString(R.string.price)
         }
         JobController.StageTag.FARE -> {
            name = getString(R.string.fare)
         }
         JobController.StageTag.PAYMENT_METHOD -> {
            name = getString(R.string.payment_method)
         }
         JobController.StageTag.DROP_OFF_TIME -> {
            // Drop-off time is passed through UtilMethods.reformatTime before it is formatted into
            // a line.
            value = UtilMethods.reformatTime(value)
            name = getString(R.string.drop_off_time)
         }
         JobController.StageTag.OUR_REFERENCE -> {
            name = getString(R.string.our_reference)
         }
         JobController.StageTag.YOUR_REFERENCE -> {
            name = getString(R.string.your_reference)
         }
         JobController.StageTag.JOB_REFERENCE -> {
            name = getString(R.string.job_reference)
         }
         JobController.StageTag.EXTERNAL_BOOKING_REFERENCE -> {
            name = getString(R.string.external_booking_reference)
         }
         JobController.StageTag.MULTI_JOB_REFERENCE -> {
            name = getString(R.string.vehicle)
         }
         JobController.StageTag.JOURNEY_JOB_CODE -> {
            name = getString(R.string.journey_job_code)
         }
         JobController.StageTag.HOUSE_NUMBER -> {
            name = getString(R.string.house_number)
         }
         JobController.StageTag.BOOKED_FOR_COMPANY -> {
            name = getString(R.string.booked_for_company)
         }
         JobController.StageTag.JOB_TYPES -> {
            name = getString(R.string.job_types)
         }
         JobController.StageTag.EXPECTED_PICKUP_TIME -> {
            // These tags produce no line of their own; the trailing space separates tokens, e.g. a
            // time followed by the cash token, until collectShortItems trims the buffer.
            shortItems += UtilMethods.reformatTime(value) + " "
            return true
         }
         JobController.StageTag.IS_CASH_JOB -> {
            shortItems += getString(R.string.cash_caps) + " "
            return true
         }
         JobController.StageTag.IS_CUSTOMER_ACCOUNT_JOB -> {
            shortItems += getString(R.string.account_caps) + " "
            return true
         }
         JobController.StageTag.IS_CARD_JOB -> {
            shortItems += getString(R.string.prepay_caps) + " "
            return true
         }
         JobController.StageTag.SIGNATURE_MODE -> {
            // Flushing first keeps any pending tokens ahead of the signature line when appending.
            collectShortItems()
            summaryText += getString(R.string.signature_required) + NEW_LINE
            return true
         }
         else -> {}
      }

      // Tags that fall to the else branch keep an empty name, so their value is printed alone. A
      // label with a blank value is still printed, since only the case where both are empty is
      // rejected.
      value = value.trim()
      val noName = name.isEmpty()
      val noValue = value.isEmpty()

      if (noName && noValue) {
         return false
      }

      val formattedLine = if (noName) value else getString(R.string.name_value_pair, name, value)

      // Tokens gathered since the previous line become their own line just before this one, or go
      // to the very top when shortItemsFirst is set.
      collectShortItems()
      summaryText += formattedLine
      summaryText += NEW_LINE

      return true
   }

   private fun collectShortItems() {
      // Trimming drops the trailing separator space and turns a whitespace-only buffer into an
      // empty one.
      shortItems = shortItems.trim()

      if (shortItems.isEmpty()) {
         return
      }

      // Each flush prepends to the whole text so far, so with shortItemsFirst a later token line
      // ends up above an earlier one.
      if (shortItemsFirst) {
         summaryText = shortItems + NEW_LINE + summaryText
      } else {
         summaryText += shortItems + NEW_LINE
      }

      shortItems = ""
   }

   private fun getString(@StringRes id: Int, vararg args: Any): String {
      return resources.getString(id, *args)
   }

   private fun getString(@StringRes id: Int): String {
      return resources.getString(id)
   }

   companion object {
      /**
       * Exclusive upper bound on the tags that addInfo accepts.
       */
      private const val MAX_TAG = 64
      private const val NEW_LINE = "\n"
   }
}
