package com.ralvirex.driverapp.offers

import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages.MobileToBaseMessage
import com.ralvirex.driverapp.controllers.UserEnquiryController
import com.ralvirex.driverapp.start.StartHarness
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 28: a yes/no enquiry from the base (raised by the driver service) is offered by
 * UserEnquiryController; the driver's "yes" goes back on the data channel with its sequence number.
 */
@RunWith(RobolectricTestRunner::class)
class UserEnquiryTest {

    @Test
    fun enquiryAnsweredYesIsSentWithItsSequenceNumber() {
        val udp = UdpLink.up()
        OffersTestSupport.connect().userEnquiry(12, 30, 0, "Office", "Can you take a wheelchair?")
        assertTrue(StartHarness.pumpUntil { UserEnquiryController.isOffering() })
        assertEquals("Office", UserEnquiryController.title)
        assertEquals("Can you take a wheelchair?", UserEnquiryController.text)

        UserEnquiryController.acceptUserEnquiry()   // the interrupt's Yes

        val answer = udp.await(MobileToBaseMessage.UserEnquiryResponse.byte.toInt(), 5000)
        assertNotNull(answer)
        assertArrayEquals(byteArrayOf(12, 0, 0, 0, 1), answer!!.data)   // sequence number little-endian, then YES
        assertFalse(UserEnquiryController.isOffering())
    }
}
