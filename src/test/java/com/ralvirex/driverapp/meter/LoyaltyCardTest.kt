package com.ralvirex.driverapp.meter

import com.ralvirex.driverapp.controllers.LoyaltyCardController
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.viewmodel.MainNetworkViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 52: a loyalty card swiped on the reader fills the loyalty dialog; its OK sends card and PIN to the driver service. */
@RunWith(RobolectricTestRunner::class)
class LoyaltyCardTest {

    @Test
    fun swipedCardIsSentWithThePin() {
        val service = ReadyDriverService.connect()
        service.cardSwiped(true, "6033001234")
        assertTrue(StartHarness.pumpUntil { LoyaltyCardController.isCardSwipeSuccess == true })
        assertEquals("6033001234", LoyaltyCardController.loyaltyCardNumber)

        LoyaltyCardController.loyaltyCardPin = "4321"   // typed in the dialog's PIN field
        MainNetworkViewModel().loyaltyCard()   // the dialog's OK (MainActivity.sendLoyaltyCard)
        assertTrue(StartHarness.pumpUntil { service.loyaltyCards.isNotEmpty() })
        assertEquals(listOf("6033001234", "4321"), service.loyaltyCards.single().toList())
    }
}
