package com.ralvirex.driverapp.offers

import com.ralvirex.driverapp.businesslogic.formrequest.controllers.FormRequestController
import com.ralvirex.driverapp.businesslogic.testing.CoreTestSupport
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.util.RalvirexMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.dispatch.DataChannel

/**
 * Job 29: a form request (0x67) from the base fills FormRequestController's items, which the form
 * interrupt shows; the filled form goes back as the form response (0x67).
 */
@RunWith(RobolectricTestRunner::class)
class FormRequestTest {

    @Test
    fun formRequestFilledAndSent() {
        val udp = UdpLink.up()
        udp.sendFormRequest(1, 5, DataChannel.FormField(2, 8, 2, "Reference"))
        assertTrue(CoreTestSupport.waitFor { FormRequestController.items.isNotEmpty() })
        val field = FormRequestController.items.single()
        assertEquals("Reference", field.name)

        field.value = "AB12"
        RalvirexMessenger.sendFormResponse()   // the form interrupt's OK

        StartHarness.pumpUntil(5000) { udp.received().any { it.id == 0x67 } }   // RalvirexMessenger sends from the main looper
        val response = udp.await(0x67, 0)
        assertNotNull(response)
        assertTrue(String(response!!.data, Charsets.UTF_8).contains("AB12"))
    }
}
