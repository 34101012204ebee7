/*
 * Sends an enquiry response text together with a flag byte that `init` builds from two booleans.
 */
package com.ralvirex.driverapp.commands

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.taxidatasource.Commands
import kotlin.experimental.or

class SendAutoApproveResponse(
    private val response: String,
    photoNotSupplied: Boolean,
    signatureDeclined: Boolean,
) : BaseCommand(R.string.enquiry_response) {
    companion object {
        private const val NO_FLAG: Byte = 0
        /**
         * Each flag uses its own bit, so both can be combined in one byte.
         */
        private const val PHOTO_NOT_SUPPLIED: Byte = 1
        private const val SIGNATURE_DECLINED: Byte = 2
    }

    private var flags = NO_FLAG

    /**
     * Flags are fixed at construction: both true gives 1 or 2 = 3, only `signatureDeclined` gives
     * 2, and neither leaves 0.
     */
    init {
        if (photoNotSupplied) {
            flags = flags.or(PHOTO_NOT_SUPPLIED)
        }
        if (signatureDeclined) {
            flags = flags.or(SIGNATURE_DECLINED)
        }
    }

    override fun execute(): Boolean {
        return Commands.sendAutoApproveResponse(response, flags)
    }
}
