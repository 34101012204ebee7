package com.ralvirex.driverapp.businesslogic.clover

import androidx.lifecycle.ViewModelProvider
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.gson.JsonParser
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.interrupt.BaseInterrupt.InterruptTags
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.offers.OffersTestSupport
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.viewmodel.AceCardViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import stubs.dispatch.DispatchServer
import stubs.mono.DriverService

/**
 * On a job, the overflow's ACE card entry opens the ACE card screen; the number the driver types there is
 * checked with the office for the booking. An unknown card is refused (the driver declines the retry) and the
 * screen stays; a known one is accepted and the screen closes.
 */
@RunWith(RobolectricTestRunner::class)
class AceCardControllerTest {

    @After
    fun close() = MainScreen.close()

    @Test
    fun aKnownCardIsAcceptedAndAnUnknownOneRefused() {
        val store = StartHarness.startStandIns { addProperty("features", DriverSettings.Features.ACE_CARD.value) }
        store.putRecord("activebooking", JsonParser.parseString("""[{"BookingId": 5001}]"""))
        store.putRecord("acecards", JsonParser.parseString("""["123456789012"]"""))
        val service = DriverService.get()
        val main = MainScreen.open()
        OffersTestSupport.acceptedJobOnBoard(service, 5001)
        assertTrue(StartHarness.pumpUntil { DrawerItem.AceCardPayments.isVisible(FragmentDetail.HOME_DETAIL) })

        // Frames at the display's pace, as on a device: while a check runs the screen's progress indicator animates,
        // each frame asking for the next (unpaused, Robolectric runs them back to back and never idles).
        ShadowChoreographer.setPaused(true)
        MainScreen.overflowClick(main, DrawerItem.AceCardPayments)
        val fragments = main.supportFragmentManager
        val screen = fragments.findFragmentByTag(FragmentDetail.ACE_CARD_ENTRY.tag)!!
        val card = ViewModelProvider(screen)[AceCardViewModel::class.java]   // the model the screen's field and OK call
        fun enter(number: String) {
            card.onNumberChange(number)
            assertTrue(StartHarness.pumpUntil { card.canSubmit.value == true })
            card.onOkClicked(main)
            StartHarness.pump()
        }

        enter("9999 9999")
        assertTrue(StartHarness.pumpUntil { fragments.findFragmentByTag(InterruptTags.RALVIREX_MESSENGER_RETRY.name) != null })
        MainScreen.dialog(main, InterruptTags.RALVIREX_MESSENGER_RETRY).getActionButton(WhichButton.NEGATIVE).performClick()
        assertTrue(StartHarness.pumpUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.ace_card_not_accepted) })
        assertNotNull(fragments.findFragmentByTag(FragmentDetail.ACE_CARD_ENTRY.tag))

        enter("1234-5678 9012")
        assertTrue(StartHarness.pumpUntil { fragments.findFragmentByTag(FragmentDetail.ACE_CARD_ENTRY.tag) == null })
        assertEquals(main.getString(R.string.ace_card_accepted), ShadowToast.getTextOfLatestToast())
        val checked = store.requests().filter { it.path.endsWith("validateACEcard", ignoreCase = true) }
            .map { JsonParser.parseString(it.body).asJsonObject.let { b -> b["bookingId"].asLong to b["cardClientId"].asString } }
        assertEquals(listOf(5001L to "99999999", 5001L to "123456789012"), checked)
    }
}
