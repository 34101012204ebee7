package com.ralvirex.driverapp.offers

import com.ralvirex.driverapp.businesslogic.bids.BidJobListDataController
import com.ralvirex.driverapp.businesslogic.testing.CoreTestSupport
import com.ralvirex.driverapp.util.Connection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 30: a bid job list (0xB1) from the base reaches the selection list listeners (MainActivity's
 * notifySelectionList in the app); the driver's pick goes back as the bid job list response (0xB2).
 */
@RunWith(RobolectricTestRunner::class)
class SelectionListTest {

    @Test
    fun pickedJobIsSentBack() {
        val udp = UdpLink.up()
        var shown: List<String>? = null
        BidJobListDataController.attach(object : BidJobListDataController.Interface {
            override fun notifySelectionList(messageReference: Byte, screenTitle: String, listHeading: String?,
                                             toPass: List<com.ralvirex.driverapp.businesslogic.bids.models.SelectionItem>) {
                shown = toPass.map { it.toString() }
            }
        })
        udp.sendBidJobList(4, 30, "Jobs", "Pick one", shortArrayOf(101, 102), "Job A", "Job B")
        assertTrue(CoreTestSupport.waitFor { shown != null })
        assertEquals(2, shown!!.size)

        assertTrue(Connection.sendListSelection(4, 102))   // what the selection interrupt sends
        assertNotNull(udp.await(0xB2, 5000))
    }
}
