/*
 * Builds licences whose expiry dates are set relative to today and checks what DateExpiryHelper
 * returns for them. checkLicencesList is called with true to ask for expired licences and with
 * false to ask for licences inside their warning window. A pending update, when given, is matched
 * to a licence and its new value is used as that licence's expiry date.
 */
package com.ralvirex.driverapp.util

import com.ralvirex.driverapp.data.Licence
import com.ralvirex.driverapp.data.PendingDetailUpdate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

/**
 * Which driver/vehicle licences count as expired or due to expire, taking a pending,
 * not yet approved expiry date into account.
 */
class DateExpiryHelperTest {

    /**
     * Every licence is built with the same type, name and number, so two licences differ only in
     * their expiry offset and warning days.
     */
    private fun licence(daysFromNow: Int, warningDays: Int) = Licence("Pco", "PCO licence", 7).apply {
        expiryDate = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, daysFromNow) }
        licenceWarningDays = warningDays
    }

    @Test
    fun pendingExpiryDateReplacesTheStoredOne() {
        val expired = licence(daysFromNow = -2, warningDays = 30)
        val renewal = PendingDetailUpdate().apply {
            updatedField = "PcoExpiryDate"
            newValue = "2099-01-31"
        }

        // Passing null for the pending updates lists the licence that is 2 days past its date; the
        // 2099 renewal then takes its place, and the list is empty.
        assertEquals(listOf(expired), DateExpiryHelper.checkLicencesList(null, arrayOf(expired), true))
        assertTrue(DateExpiryHelper.checkLicencesList(arrayOf(renewal), arrayOf(expired), true).isEmpty())

        // The replacement also works the other way: a pending date in 2001, written with a time of
        // day, makes a licence with 300 days left count as expired.
        val lapsing = PendingDetailUpdate().apply {
            updatedField = "PcoExpiryDate"
            newValue = "2001-05-01 10:00:00"
        }
        val valid = licence(daysFromNow = 300, warningDays = 30)
        assertEquals(listOf(valid), DateExpiryHelper.checkLicencesList(arrayOf(lapsing), arrayOf(valid), true))
    }

    @Test
    fun warningListsLicencesExpiringWithinTheirWarningDays() {
        val soon = licence(daysFromNow = 10, warningDays = 30)
        val later = licence(daysFromNow = 40, warningDays = 30)
        // No expiry date is set here, and the warning list must leave this licence out.
        val noDate = Licence("Badge", "Badge", 3)

        // With 30 warning days, 10 days left falls inside the window and 40 days left does not.
        assertEquals(listOf(soon), DateExpiryHelper.checkLicencesList(null, arrayOf(soon, later, noDate), false))
        assertTrue(DateExpiryHelper.hasWarningLicences(null, arrayOf(soon)))
        assertTrue(!DateExpiryHelper.hasExpiredLicences(null, arrayOf(soon)))
    }
}
