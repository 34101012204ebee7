/*
 * Drives a pickup whose booking carries the chat flag through to a passenger-chat packet on the
 * data channel. The driver service offers the job, the controller accepts it and a BUSY status
 * follows; only then is the chat item expected on the home screen's toolbar. The chat dialog is
 * found by its interrupt tag, filled in and confirmed, and the stubbed dispatch server's UDP log
 * is polled for the packet.
 */
package com.ralvirex.driverapp.messages

import android.widget.EditText
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.udp.models.GlobalMessages.MobileToBaseMessage
import com.ralvirex.driverapp.controllers.JobController
import com.ralvirex.driverapp.controllers.JobOfferController
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.interrupt.BaseInterrupt.InterruptTags
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.offers.OffersTestSupport
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import com.ralvirex.driverservice.RalvirexJob.StageType
import com.ralvirex.driverservice.RalvirexStatus
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import stubs.dispatch.DispatchServer
import stubs.mono.DriverService

/**
 * On the way to a pickup whose booking allows chat, the toolbar's chat opens the passenger chat; what the
 * driver types there goes to the base on the data channel.
 */
@RunWith(RobolectricTestRunner::class)
class PassengerChatTest {

    @After
    fun closeMainScreen() = MainScreen.close()

    @Test
    fun driverTextGoesToTheBase() {
        val main = MainScreen.open()
        val service = DriverService.get()
        // MiscFlags is assigned, not combined, so SIMPLE_CHAT is the job's only misc flag whatever
        // the helper set.
        service.offerJob(OffersTestSupport.job(4, 7004, OffersTestSupport.stage(StageType.PICKUP, "1 High St", true))
            .apply { MiscFlags = JobController.Misc.SIMPLE_CHAT.value }, 30)
        StartHarness.pump()
        JobOfferController.acceptJob()
        service.status(RalvirexStatus().apply { Status = RalvirexStatus.StatusType.BUSY })
        StartHarness.pump()
        assertTrue(DrawerItem.PassengerChat.isVisible(FragmentDetail.HOME_DETAIL))

        // The menu click goes to the activity with the chat item's menuId, as a toolbar pick
        // would.
        main.onOptionsItemSelected(RoboMenuItem(DrawerItem.PassengerChat.menuId))
        StartHarness.pump()
        val dialog = MainScreen.dialog(main, InterruptTags.PASSENGER_CHAT)
        dialog.view.findViewById<EditText>(R.id.chat).setText("Outside now")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()

        val udp = DispatchServer.udp()
        // The byte is signed: a value read as -56 becomes 200 after masking, the form the received
        // ids are compared in.
        val id = MobileToBaseMessage.PassengerChat.byte.toInt() and 0xFF
        assertTrue(StartHarness.pumpUntil { udp.received().any { it.id == id && String(it.data, Charsets.UTF_8).contains("Outside now") } })
    }
}
