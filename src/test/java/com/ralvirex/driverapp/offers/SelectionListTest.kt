package com.ralvirex.driverapp.offers

import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.checkItem
import com.ralvirex.driverapp.interrupt.BaseInterrupt.InterruptTags
import com.ralvirex.driverapp.start.StartHarness
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.dispatch.DispatchServer

/**
 * A bid job list from the base opens the selection dialog on the main screen; the job the driver picks goes
 * back as the bid job list response with the list's reference and the job's.
 */
@RunWith(RobolectricTestRunner::class)
class SelectionListTest {

    @After
    fun closeMainScreen() = MainScreen.close()

    @Test
    fun pickedJobIsSentBack() {
        val main = MainScreen.open()
        val udp = DispatchServer.udp()
        udp.sendBidJobList(4, 30, "Jobs", "Pick one", shortArrayOf(101, 102), "Job A", "Job B")
        assertTrue(StartHarness.pumpUntil { main.supportFragmentManager.findFragmentByTag(InterruptTags.FORM.name) != null })
        val dialog = MainScreen.dialog(main, InterruptTags.FORM)

        dialog.checkItem(1)
        dialog.getActionButton(WhichButton.POSITIVE).performClick()

        assertTrue(StartHarness.pumpUntil { udp.received().any { it.id == 0xB2 } })
        // the list's reference, then the picked job's (little-endian)
        assertArrayEquals(byteArrayOf(4, 102, 0), udp.received().last { it.id == 0xB2 }.data.copyOf(3))
    }
}
