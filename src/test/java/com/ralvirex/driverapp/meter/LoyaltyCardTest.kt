package com.ralvirex.driverapp.meter

import android.content.Intent
import android.media.AudioRecord
import android.widget.EditText
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.controllers.LoyaltyCardController
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.interrupt.BaseInterrupt.InterruptTags
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import stubs.mono.DriverService

/**
 * A loyalty card swiped on the reader fills the loyalty dialog; its OK sends card and PIN to the driver service.
 * A microphone that gives nothing reports no swipe.
 */
@RunWith(RobolectricTestRunner::class)
class LoyaltyCardTest {

    @After
    fun close() = MainScreen.close()

    @Test
    fun swipedCardIsSentWithThePin() {
        val service = DriverService.get()
        val main = MainScreen.open()
        MainScreen.overflowClick(main, DrawerItem.Loyalty)
        val dialog = MainScreen.dialog(main, InterruptTags.LOYALTY_CARD)

        main.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))   // the card reader is plugged in
        StartHarness.pump()
        service.cardSwiped(true, "6033001234")
        val card = dialog.findViewById<EditText>(R.id.card_number_value)
        assertTrue(StartHarness.pumpUntil { card.text.toString() == "6033001234" })
        dialog.findViewById<EditText>(R.id.pin_value).setText("4321")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        assertTrue(StartHarness.pumpUntil { service.loyaltyCards.isNotEmpty() })
        assertEquals(listOf("6033001234", "4321"), service.loyaltyCards.single().toList())
    }

    @Test
    fun aMicrophoneThatGivesNothingReportsNoSwipe() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean) = AudioRecord.ERROR
        })
        val main = MainScreen.open()
        MainScreen.overflowClick(main, DrawerItem.Loyalty)
        MainScreen.dialog(main, InterruptTags.LOYALTY_CARD)

        main.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))   // the card reader is plugged in
        StartHarness.pump(5000)   // well past the half second after plugging in when failed swipes are not reported
        assertEquals(null, LoyaltyCardController.isCardSwipeSuccess)
    }
}
