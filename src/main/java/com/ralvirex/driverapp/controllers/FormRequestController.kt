/*
 * Holds the currently requested form, which is its sequence number plus its items wrapped as
 * FormItem. reset restores the no-form marker 1000.
 */
package com.ralvirex.driverapp.controllers

import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.util.FormItem
import com.ralvirex.driverservice.RalvirexFormItem
import java.util.Locale

object FormRequestController {

    private const val SEQUENCE_NUMBER_NONE: Short = 1000
    const val SEQUENCE_NUMBER_LOGIN_PIN: Short = 1001
    private const val PIN_ID: Short = 1

    @JvmStatic
    var sequenceNumber: Short =
        SEQUENCE_NUMBER_NONE
            private set
    @JvmStatic
    var items: MutableList<FormItem> =
        mutableListOf()
        private set

    @JvmStatic
    fun set(sequenceNumber: Short, items: List<RalvirexFormItem>) {
        this.sequenceNumber = sequenceNumber
        // The PIN item is prefilled with the configured driver PIN
        this.items = items.map {
            if (it.Id == PIN_ID)
                // Uses Locale.ENGLISH so the PIN is written with ASCII digits, whatever the device
                // locale is.
                return@map FormItem(it, true).apply { value = String.format(Locale.ENGLISH, "%d", ApiConfiguration.driverPin) }
            return@map FormItem(it, false)
        }.toMutableList()
    }

    @JvmStatic
    fun reset() {
        sequenceNumber =
            SEQUENCE_NUMBER_NONE
        // Clears the existing list in place, so a caller still holding the old items reference
        // also sees it empty.
        items.clear()
    }
}
